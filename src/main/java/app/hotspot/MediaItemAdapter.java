/*
 * Feeds a list view with media rows, each showing a 1-based number, title, subtitle and cover. The
 * caller's list is stored as given and read on every getView call, so setItem and any outside
 * change show up once the list view redraws. Rows are recycled through a ViewHolder kept in the
 * view tag. A cover URI is loaded asynchronously by the shared image loader, with a fallback image
 * on failure. Items without an image cancel any pending load for that row and show one placeholder
 * drawable that is decoded once per adapter.
 */
package app.hotspot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.teltetix.media.item.MediaItem;
import com.lorsato.miraapp.R;

import java.util.ArrayList;

import g2.ImageLoaderHelper;

public class MediaItemAdapter extends BaseAdapter {
    /**
     * Raw list: getView casts each element to MediaItem, so anything else stored here fails with
     * ClassCastException when its row is drawn.
     */
    private ArrayList items = null;
    private BitmapDrawable placeholder;
    private Context context;

    public MediaItemAdapter(Context context, ArrayList items) {
        this.items = items;
        this.context = context;
        // Decoded once here and shared by every row whose item has no image.
        loadPlaceholder(context);
    }

    private void loadPlaceholder(Context context) {
        Bitmap collectionPlaceholderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_cover_collection);
        placeholder = new BitmapDrawable(context.getResources(), collectionPlaceholderBitmap);
        // Filtering and dithering are switched off for the scaled placeholder bitmap.
        placeholder.setFilterBitmap(false);
        placeholder.setDither(false);
    }

    /**
     * Replaces an element in place, so position must be below getCount(); nothing here notifies
     * the list view, so the caller has to trigger a redraw.
     */
    public void setItem(MediaItem item, int position){
        items.set(position, item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply row positions, not identities of the items.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = null;

        // A new row is inflated and its four views are looked up once; recycled rows reuse them
        // from the tag.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_song, parent, false);
            holder = new ViewHolder();
            holder.number = view.findViewById(R.id.textTrackNumber);
            holder.title = view.findViewById(R.id.textTitle);
            holder.subtitle = view.findViewById(R.id.textSubtitle);
            holder.thumbnail = view.findViewById(R.id.imageCover);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        MediaItem song = (MediaItem) items.get(position);
        // Row numbers start at 1, so position 0 shows "1".
        holder.number.setText(Integer.toString(position + 1));
        holder.title.setText(song.getTitle());
        holder.subtitle.setText(song.getSubtitle());

        if(song.getImage() != null) {
            ImageLoaderHelper.getImageLoader(context).displayImage(song.getImage(),
                    holder.thumbnail,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // On failure the fallback resource is set directly, not the shared
                            // placeholder drawable.
                            if (view instanceof ImageView) {
                                ((ImageView) view).setImageResource(R.drawable.default_cover_collection);
                            }
                        }

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
        } else {
            // A recycled row drops its earlier item's cover, even one still loading.
            ImageLoaderHelper.getImageLoader(context).cancelDisplayTask(holder.thumbnail);
            holder.thumbnail.setImageDrawable(placeholder);
        }


        return view;
    }

    private class ViewHolder {
        public TextView number;
        public TextView title;
        public TextView subtitle;
        public ImageView thumbnail;
    }
}
