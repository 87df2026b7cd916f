/*
 * Receives a decoded bitmap together with its target view and load source.
 */
package app.image;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public interface BitmapProcessor {
    public void process(final Bitmap bitmap, final ImageAware imageView, final LoadedFrom loadedFrom);

}
