/*
 * A foreground service that turns a granted media projection into H.264 frames pushed to a
 * receiver through the MiteNor stream controller. onStartCommand dispatches on action strings:
 * initmirror asks for authorization, and a grant opens ProjectionActivity; requestmirror opens
 * that activity directly; startmirror builds the notification, enters the foreground and creates a
 * ScreenEncoder; stopmirror tears it down. Encoded frames reach sendH264Frame only while the
 * controller is authorized, capture is unpaused and no capture, stream or live-camera mode is
 * active. The capturing flag follows the virtual display's resume and stop callbacks and is
 * reported to the CaptureListener that bound clients register through LocalBinder.
 */
package com.lorsato.miraapp.mirror;

import app.controller.ApiManager;
import app.controller.MiteNorManager;

import app.encoder.ScreenEncoder;

import g2.MirrorPreferences;
import g2.PendingIntentFactory;

import app.util.Logger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.teltetix.androidkit.mitenor.AuthorizationApi;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.imp.androidrx.AndroidRxInfo;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;

import com.lorsato.miraapp.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ScreenCastService extends Service implements DisplayApi.DisplayListener , ApiManager.DeviceInfoListener {
    /**
     * Returned from every bind so that in-process clients can reach this instance.
     */
    private final IBinder binder;
    /**
     * True from the virtual display's onResumed until onCaptureStopped; while it is set,
     * startScreenCapture returns early, so a repeated startmirror does not create a second
     * encoder.
     */
    private boolean capturing = false;
    /**
     * Non-null only between startScreenCapture and stopScreenCapture; stopScreenCapture treats
     * null as nothing to release.
     */
    private ScreenEncoder encoder;
    /**
     * Cleared when capture starts and set on stop; onFrame checks it so that encoder output
     * arriving after a stop is not sent.
     */
    private boolean paused;
    private CaptureListener captureListener;
    DeviceInfo device;
    private final boolean enabled = false;
    private DisplayManager displayManager;
    /**
     * Encode size; initDisplayMetrics fixes it at 1280x720 whatever the real screen is.
     */
    private int width;
    private int height;
    private boolean initialized = false;
    private int densityDpi;
    private Notification notification;
    /**
     * Taken from the startId of the startmirror command before startForeground uses it.
     */
    private int notificationId;
    private Intent projectionIntent;

    private Configuration configuration;

    public ScreenCastService() {
        device = null;
        binder = new LocalBinder();
    }

    /**
     * Must run before startScreenCapture, which passes the built notification to startForeground.
     * Tapping the notification opens the app's launch activity, and its Stop casting action sends
     * stopmirror back to this service. On Android 8 and later a low-importance channel is
     * registered first, because notifications there must name a channel; creating the same channel
     * id again only updates it.
     */
    private void buildNotification() {

        Intent stopCastIntent = new Intent(this, ScreenCastService.class);
        stopCastIntent.setAction("com.lorsato.miraapp.mirror.stopmirror");
        Intent leanbackLaunchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());

        leanbackLaunchIntent.setFlags(0);
        leanbackLaunchIntent.setPackage(null);

        PendingIntent stopPendingIntent = PendingIntentFactory.getServicePendingIntent(this, 0,
                stopCastIntent, 0);
        PendingIntent activityPendingIntent = PendingIntentFactory.getActivityPendingIntent(this, 0, leanbackLaunchIntent,
                0);

        Bitmap icon = BitmapFactory.decodeResource(this.getResources(),
                R.mipmap.ic_launcher);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String CHANNEL_ID = "ScreenMirrorChannelID";
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            CharSequence name = "Mirror";
            String description = "mirroring";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            mNotificationManager.createNotificationChannel(mChannel);

            Notification.Builder builder;
            builder = new Notification.Builder(this)
                    .setLargeIcon(icon)
                    .setSmallIcon(R.drawable.ic_video_rdy_notify)
                    .setContentTitle("Screen casting")
                    .setContentIntent(activityPendingIntent)
                    .setChannelId(CHANNEL_ID);

            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel,
                    "Stop casting", stopPendingIntent);
            notification = builder.build();
        }
        else {
            Notification.Builder builder =
                    new Notification.Builder(this)
                            .setLargeIcon(icon)
                            .setSmallIcon(R.drawable.ic_video_rdy_notify)
                            .setContentTitle("Screen casting")
                            .setContentIntent(activityPendingIntent);

            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel,
                    "Stop casting", stopPendingIntent);

            notification = builder.build();
        }
    }

    private void cancelNotification()
    {
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1001);

    }

    private int getHeight() {
        return height;
    }

    /**
     * Builds the AVC format at the fixed capture size. COLOR_FormatSurface tells the codec that
     * input arrives through a Surface rather than byte buffers. The I-frame interval is in
     * seconds, so 1 asks for about one key frame per second.
     */
    private MediaFormat createVideoFormat(int bitRate, int frameRate, int iFrameInterval){
        MediaFormat result = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, getWidth(), getHeight());
        result.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        result.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
        result.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        result.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        return result;
    }

    /**
     * Picks a preset by source type. Type 1 (wired) gets 7,680,000 bit/s at 60 fps, which is
     * 128,000 bits per frame. Any other value gets 3,840,000 bit/s at 24 fps, which is 160,000
     * bits per frame.
     */
    private MediaFormat createFormatForSource(int sourceType){
        switch (sourceType) {
            case 0:
                return createVideoFormat(3840 * 1000, 24, 1);

            case 1:
                return createVideoFormat(7680 * 1000, 60, 1);

            default:
                return createVideoFormat(3840 * 1000, 24, 1);
        }
    }

    // 1 for a wired device, otherwise 0
    private int getSourceType(){
        // Looked up on every format request, so the preset follows whichever device is connected
        // at that moment; missing device info counts as 0.
        DeviceInfo deviceInfo = MiteNorManager.getInstance().getDeviceInfo();
        if (deviceInfo == null) return 0;
        String type = deviceInfo.getParameter("type");
        if (type != null && type.equals("wire")) {
            return 1;
        } else {
            return 0;
        }
    }
    private int getWidth() {
        return width;
    }

    /**
     * On a grant it notifies the listener and opens ProjectionActivity with
     * FLAG_ACTIVITY_NEW_TASK, which is needed when starting an activity from a service; that
     * activity then starts capture through startmirror. On a denial it disconnects the
     * controller's authorization and tells the listener.
     */
    private void requestAuthorization(DeviceInfo deviceInfo) {
        MiteNorManager.getInstance().getStreamController().requestAuthorizationFor(new AuthorizationApi.AuthorizationListener() {
            @Override
            public void authorizationIsDenied(AuthorizationApi api, DeniedReason reason) {
                MiteNorManager.getInstance().getStreamController().disconnectAuthorization();
                if (captureListener != null) captureListener.onCaptureDenied();

            }

            @Override
            public void authorizationIsGranted(AuthorizationApi api, int availableWidth, int availableHeight) {
                if (captureListener != null) captureListener.onCaptureGranted();
                Intent intent = new Intent(ScreenCastService.this, ProjectionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }
        }, 0, 0);

    }

    /**
     * Called once from onCreate. Only the density comes from the real default display; width and
     * height are pinned to 1280x720, so every device encodes at that size.
     */
    private void initDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        width = 1280;
        height = 720;
        densityDpi = metrics.densityDpi;

    }

    /**
     * Reached from the virtual display's onStopped or when the capture display turns off. Clearing
     * capturing lets a later startmirror start capture again.
     */
    private void onCaptureStopped() {

        capturing = false;
        cancelNotification();

        if (captureListener != null) captureListener.onCaptureStateChanged(capturing);

    }

    /**
     * Registers this service for the stream controller's display and device events, which
     * stopScreenCapture removes again. While capture runs, a device change therefore reaches
     * onDeviceChanged and can trigger a new authorization request.
     */
    private void setEncoderCallback(ScreenEncoder encoder) {
        final String TAG = "ScreenCastService";

        MiteNorManager.getInstance().getStreamController().addDisplayListener(this);
        MiteNorManager.getInstance().getStreamController().addDeviceListener(this);

        encoder.setMediaCodecCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec mediaCodec, int i) {


            }

            @Override
            public void onOutputBufferAvailable(MediaCodec mediaCodec, int i, MediaCodec.BufferInfo bufferInfo) {
                Logger.logVerbose(TAG, "onOutputBufferAvailable");
                long current_time = System.currentTimeMillis();
                // Copies exactly the valid region from offset to offset plus size; for example,
                // offset 0 and size 4096 give a 4096-byte array. The logged NAL type is the low
                // five bits of byte 4, the H.264 NAL header that follows a four-byte start code.
                ByteBuffer byteBuffer = mediaCodec.getOutputBuffer(i);
                byteBuffer.position(bufferInfo.offset);
                byteBuffer.limit(bufferInfo.offset + bufferInfo.size);
                byte[] out = new byte[bufferInfo.size];
                byteBuffer.get(out);
                Logger.logVerbose(TAG, "H264 data size = " + out.length + ", nal type " + (out[4] & 0x1f));
                try {


                    long n_current_time = System.currentTimeMillis();


                    Logger.logVerbose(TAG, "sendH264Time elapse time = " + (System.currentTimeMillis() - n_current_time));
                } catch (Exception e) {
                    e.printStackTrace();
                }


                Logger.logVerbose(TAG, "elapse time = " + (System.currentTimeMillis() - current_time));

            }

            @Override
            public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
                // Codec errors are only logged; the capture state does not change.
                Logger.logErrorWithThrowable(TAG, "onError", e.getCause());
            }

            @Override
            public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {

            }
        });
    }

    /**
     * Synchronized with stopScreenCapture and isCapturing, so a start and a stop cannot
     * interleave. buildNotification must already have run, because startForeground needs the
     * notification; on Android 13 and later the media-projection foreground type is declared. The
     * trigger status is stored before the capturing check, so it is set even when the call returns
     * early.
     */
    private synchronized void startScreenCapture (Intent intent) {
        MirrorPreferences.setTriggerMirrorStatus(getApplicationContext(), true);

        if (capturing) {
            Logger.logVerbose("ScreenCastService", "already capture");
            return ;
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        }
        else {
            startForeground(notificationId, notification);
        }
        paused = false;



        Logger.logVerbose("ScreenCastService", "startScreenCapture");

        // The encoder receives the service's own start intent, which carries the projection result
        // code and data as extras. The format comes lazily through FormatProvider, so it reflects
        // the device connected when the encoder asks.
        encoder = new ScreenEncoder(this, intent, getWidth(), getHeight(), new ScreenEncoder.FormatProvider() {
            @Override
            public MediaFormat getFormat() {
                int sourceType = getSourceType();
                return createFormatForSource(sourceType);
            }
        });


        setEncoderCallback(encoder);

        encoder.setFrameCallback(new ScreenEncoder.FrameCallback() {
            @Override
            public void onFrame(final byte[] data, final int offset, final int size) {
                ApiManager.ApiState state = MiteNorManager.getInstance().getStreamController().currentState();

                // Frames are sent only while authorized, not paused and no other stream type is active
                if (MiteNorManager.getInstance().getStreamController().isAuthorized() &&
                        !paused &&
                        MiteNorManager.getInstance().getStreamController() != null &&
                        (state != ApiManager.ApiState.CAPTURE &&
                                state != ApiManager.ApiState.STREAM &&
                                state != ApiManager.ApiState.LIVECAM)) {

                    // The dimensions sent are the fixed capture size, not the size the receiver
                    // reported in its grant.
                    MiteNorManager.getInstance().getStreamController().sendH264Frame(data, getWidth(), getHeight());

                }
            }
        });

        encoder.setDisplayListener(new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                Logger.logVerbose("ScreenCastService", "DisplayAdd");
            }

            @Override
            public void onDisplayChanged(int displayId) {
                Logger.logVerbose("ScreenCastService", "DisplayChanged");
                Display display = displayManager.getDisplay(displayId);
                // Only the display named ScreenCapture is watched. When it switches off, the
                // encoder is released, the foreground state is dropped and capturing is cleared
                // through onCaptureStopped.
                if ("ScreenCapture".equals(display.getName())) {
                    if (display.getState() == Display.STATE_OFF) {
                        stopScreenCapture();

                        stopForeground(true);

                        onCaptureStopped();
                    }
                }

            }

            @Override
            public void onDisplayRemoved(int displayId) {
                Logger.logVerbose("ScreenCastService", "DisplayRemove");

            }
        });

        encoder.setVirtualDisplayCallback(new VirtualDisplay.Callback() {
            @Override
            public void onPaused() {
                Logger.logDebug("ScreenCastService", "onPaused");
                super.onPaused();
            }

            @Override
            public void onResumed() {
                Logger.logDebug("ScreenCastService", "onResumed");
                super.onResumed();
                // Capture counts as running only from this point, when the virtual display
                // resumes, not when startScreenCapture returns. The status is persisted so that a
                // later start without an intent can see it.
                capturing = true;
                MirrorPreferences.setMirrorStatus(getApplicationContext(), capturing);
                if (captureListener != null) captureListener.onCaptureStateChanged(capturing);
            }

            @Override
            public void onStopped() {
                Logger.logDebug("ScreenCastService", "onStopped");
                super.onStopped();
                onCaptureStopped();

            }
        });

    }

    /**
     * Does nothing unless an encoder is held, as it is from startScreenCapture until this stop,
     * also before the display resumes and after it stopped on its own. capturing is not cleared
     * here; onCaptureStopped clears it when the display stops.
     */
    public synchronized void stopScreenCapture() {
        if (encoder == null) return;

        if (encoder != null) {
            encoder.release();
            encoder = null;
        }

        MirrorPreferences.setTriggerMirrorStatus(this, false);
        stopForeground(true);

        paused = true;

        // The session is stopped and the previous state restored only when no capture, stream or
        // live-camera mode holds the controller, so ending the mirror does not cut off another
        // active mode.
        ApiManager.ApiState state = MiteNorManager.getInstance().getStreamController().currentState();

        if (state != ApiManager.ApiState.CAPTURE &&
                state != ApiManager.ApiState.STREAM &&
                state != ApiManager.ApiState.LIVECAM) {
            MiteNorManager.getInstance().getStreamController().stopStreamSession();
            MiteNorManager.getInstance().getStreamController().restorePreviousState();
        }

        // Undoes the registrations made in setEncoderCallback.
        MiteNorManager.getInstance().getStreamController().removeDisplayListener(this);
        MiteNorManager.getInstance().getStreamController().removeDeviceListener(this);

        Logger.logVerbose("ScreenCastService", "stopScreenCapture");
    }

    @Override
    public void onDeviceChanged(DeviceInfo deviceInfo) {
        // Only Pigeon and AndroidRx devices trigger a new authorization request; other device
        // types are ignored.
        if (deviceInfo instanceof PigeonDeviceInfo || deviceInfo instanceof AndroidRxInfo) {
            requestAuthorization(deviceInfo);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {

        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        this.configuration = newConfig;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initDisplayMetrics();

    }

    @Override
    public void onDestroy() {
        Logger.logVerbose("ScreenCastService", "onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent, a mirroring flag persisted from an earlier run is cleared and any
        // capture still held is released, so stale state is not carried over.
        if (intent == null) {
            Logger.logVerbose("ScreenCastService", "State onStart: intent null");
            device = MiteNorManager.getInstance().getDeviceInfo();

            if (MirrorPreferences.isMirroring(this)) {
                Logger.logVerbose("ScreenCastService", "State restart: last true, release resources ");
                MirrorPreferences.setMirrorStatus(getApplicationContext(), false);
                stopScreenCapture();

                stopForeground(true);
            }
            else {
                Logger.logVerbose("ScreenCastService", "State onStart: last false");

            }

            return START_NOT_STICKY;
        }

        String action = intent.getAction();

        if (action != null)
            Logger.logVerbose("ScreenCastService", "State Action = " + action);

        // An intent without an action does nothing.
        if (action == null) return START_NOT_STICKY;

        // Capture does not start here. It starts after a grant opens ProjectionActivity and that
        // activity sends startmirror back.
        if (action.equals("com.lorsato.miraapp.mirror.initmirror")) {
            initialized = true;

            device = MiteNorManager.getInstance().getDeviceInfo();

            if (device != null) {
                requestAuthorization(device);
            }

        }
        else if (action.equals("com.lorsato.miraapp.mirror.requestmirror")) {
            // requestmirror skips authorization and goes straight to the consent prompt, with
            // projection type 0.
            Intent myIntent = new Intent(this, ProjectionActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.putExtra("com.teltetix.projection_type", 0);

            startActivity(myIntent);
        }
        else if (action.equals("com.lorsato.miraapp.mirror.startmirror")) {

            // -10001 only marks an absent extra. startmirror proceeds only when both the result
            // code and the projection data are present.
            int resultCode = intent.getIntExtra("actions.service.result.code.key", -10001);
            Intent data = intent.getParcelableExtra("actions.service.result.intent.key");

            if (resultCode != -10001 && data != null) {
                configuration = getResources().getConfiguration();
                setProjectionIntent(intent);
                MirrorPreferences.setTriggerMirrorStatus(ScreenCastService.this, true);
                // The notification id and the notification itself must be ready before
                // startScreenCapture passes them to startForeground.
                notificationId = startId;
                buildNotification();
                startScreenCapture(intent);
            }
        }
        else if (action.equals("com.lorsato.miraapp.mirror.stopmirror")) {
            // stopmirror also arrives from the notification's Stop casting action.
            cancelNotification();

            stopScreenCapture();
        }
        return START_NOT_STICKY;

    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.logVerbose("ScreenCastService", "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void positionDidChange(DisplayApi displayApi, int position, int duration) {
        Logger.logVerbose("ScreenCastService", "positionDidChange " + position + "  position = " + duration);

    }

    @Override
    public void remoteRequestToDisconnect(DisplayApi displayApi) {

        // When the receiver asks to disconnect, the manager's session and streaming are released
        // before the local encoder is torn down.
        MiteNorManager.getInstance().getStreamController().releaseSession();
        MiteNorManager.getInstance().stopStreaming();

        stopScreenCapture();

        stopForeground(true);

    }

    @Override
    public void remoteRequestToStartDisplaying(DisplayApi displayApi, int numOfImages, int slideInterval) {
        Logger.logVerbose("ScreenCastService", "remoteRequestToStartDisplaying " + numOfImages + "  position = " + slideInterval);
    }

    @Override
    public void remoteRequestToStopDisplaying(DisplayApi displayApi) {
        Logger.logVerbose("ScreenCastService", "remoteRequestToStopDisplaying");
    }

    @Override
    public void roleDidChange(DisplayApi displayApi, DisplayApi.Role role) {
        Logger.logVerbose("ScreenCastService", "roleDidChange Role = " + role);

    }

    /**
     * Reads the flag under the same lock as start and stop. It reports the state driven by the
     * display callbacks, not whether an encoder exists.
     */
    public synchronized boolean isCapturing() {
        return capturing;
    }

    /**
     * Holds a single listener, so setting another replaces it; every callback checks for null, so
     * passing null silences them.
     */
    public void setCaptureListener(CaptureListener captureListener) {
        this.captureListener = captureListener;
    }

    public void setProjectionIntent(Intent projectionIntent) {
        this.projectionIntent = projectionIntent;
    }

    /**
     * onCaptureStateChanged fires with true when the display resumes and with false when capture
     * stops. onCaptureGranted and onCaptureDenied report the authorization result; on a grant the
     * consent prompt opens afterwards.
     */
    public interface CaptureListener {
        void onCaptureStateChanged(boolean capturing);
        void onCaptureDenied();
        void onCaptureGranted();
    }

    /**
     * Returned from onBind. getService hands the running service to in-process clients, which can
     * then set a listener or call stopScreenCapture directly.
     */
    public class LocalBinder extends Binder {
        public ScreenCastService getService() {
            return ScreenCastService.this;
        }
    }

}
