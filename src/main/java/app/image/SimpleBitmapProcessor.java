package app.image;

import android.graphics.Bitmap;

import display.BitmapTarget;
import loading.ImageLoadListener;

public final class SimpleBitmapProcessor implements BitmapProcessor {

    @Override
    public void process(Bitmap bitmap, BitmapTarget imageView, ImageLoadListener listener) {
        imageView.setBitmap(bitmap);
    }
}
