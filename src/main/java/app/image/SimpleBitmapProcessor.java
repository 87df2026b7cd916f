/*
 * Puts the bitmap straight into the target view, ignoring where it was loaded from.
 */
package app.image;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public final class SimpleBitmapProcessor implements BitmapProcessor {

    @Override
    public void process(Bitmap bitmap, ImageAware imageView, LoadedFrom loadedFrom) {
        imageView.setImageBitmap(bitmap);
    }
}
