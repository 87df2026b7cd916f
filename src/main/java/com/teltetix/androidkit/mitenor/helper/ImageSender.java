/*
 * Sends bitmaps to a DisplayApi from one background thread, JPEG-encoding each one first. The
 * queue holds one job, so sendImage replaces any frame the worker has not taken yet, and only the
 * newest pending frame is sent. The worker starts in the constructor. It runs until stop() sets
 * the flag and wakes it with a job that has no bitmap, or until an interrupt or a send error ends
 * it.
 */
package com.teltetix.androidkit.mitenor.helper;

import app.util.Logger;

import android.graphics.Bitmap;

import com.teltetix.androidkit.mitenor.DisplayApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ImageSender {
	private static class Job {
		/**
		 * Sentinel with a null bitmap; the worker treats it like an empty poll and exits because
		 * stopped is already set.
		 */
		public static final Job STOP = new Job();
		public Bitmap bitmap;
		public Job() {}
		public Job(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
	}
	public static interface Listener {
	}
	private ArrayBlockingQueue<Job> jobQueue = new ArrayBlockingQueue<Job>(1);
	private DisplayApi display;
	private boolean stopped;
	private final Thread worker = new Thread(new Runnable() {
		@Override
		public void run() {
			Job job = null;
			while (!stopped) {
				try {
					// The one-second timeout lets the loop recheck stopped even when no frames
					// arrive.
					job = jobQueue.poll(1, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
					stopped = true;
				}
				try {											
					if (job == null || job.bitmap == null) {
						//if there are no more jobs, stop immediately
						if (stopped) break;
						continue;
					}
					Logger.logVerbose("ImageSender", "job comes in");
					ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
					job.bitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
					display.sendJpegEncodedScreenData(new ByteArrayInputStream(jpeg.toByteArray()), System.currentTimeMillis());

				} catch (Exception e) {
					onError(e);	
					stopped = true;
				}
			}
		}				
	});
	public ImageSender(DisplayApi display, Listener listener) {
		this.display = display;
		worker.start();
	}
	
	protected void onError(Exception e) {
		Logger.logErrorWithThrowable("ImageSender", "", e);
	}


	public void sendImage(Bitmap bitmap) {
		List<Job> laterJobs = new ArrayList<Job>();
		// Dropping the waiting frame frees the single slot, so the newest bitmap takes its place.
		jobQueue.drainTo(laterJobs);

		Job job = new Job(bitmap);			
		jobQueue.add(job);		
	}
	
	public void stop() {
		stopped = true;
		List<Job> laterJobs = new ArrayList<Job>();
		jobQueue.drainTo(laterJobs);
		jobQueue.add(Job.STOP);
		try {
			worker.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		
	}	
}
