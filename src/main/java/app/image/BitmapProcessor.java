package app.image;

import android.graphics.Bitmap;

import display.BitmapTarget;
import loading.ImageLoadListener;

public interface BitmapProcessor {
    public void process(final Bitmap bitmap, final BitmapTarget imageView, final ImageLoadListener listener);

}
