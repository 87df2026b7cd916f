/*
 * Returns the process-wide image loader singleton. It is initialised once with in-memory caching,
 * ARGB_8888 bitmaps scaled exactly to the target size, three loader threads, and one cached size
 * per image in memory.
 */
package g2;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public abstract class ImageLoaderHelper {
    private static ImageLoader loader;

    public static ImageLoader getImageLoader(Context context) {
        loader = ImageLoader.getInstance();
        // Later calls skip init, so the context and options from the first call stay in effect for
        // the whole process.
        if (!loader.isInited()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).bitmapConfig(Bitmap.Config.ARGB_8888).imageScaleType(ImageScaleType.EXACTLY).build();
            loader.init(new ImageLoaderConfiguration.Builder(context).defaultDisplayImageOptions(options).threadPoolSize(3).denyCacheImageMultipleSizesInMemory().build());
        }
        return loader;
    }
}
