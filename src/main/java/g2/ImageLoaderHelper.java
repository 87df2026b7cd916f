package g2;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import x1.d_2;

public abstract class ImageLoaderHelper {
    private static ImageLoader loader;

    public static ImageLoader getImageLoader(Context context) {
        loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder().v(true).bitmapConfig(Bitmap.Config.ARGB_8888).imageScaleType(d_2.EXACTLY).u();
            loader.init(new ImageLoaderConfiguration.Builder(context).defaultDisplayImageOptions(options).x(3).v().t());
        }
        return loader;
    }
}
