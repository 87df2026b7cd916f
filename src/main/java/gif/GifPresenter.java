package gif;

import android.view.View;
import android.widget.ImageView;

import com.teltetix.amlib.view.GifImageView;

import support.ScanStates;

/**
 * Shows the QR scanner's progress: the animation view while connecting, the success image once
 * connected, neither when idle.
 */
public class GifPresenter {
    private final GifImageView gifView;
    private final ImageView imageView;

    public GifPresenter(GifImageView gifView, ImageView imageView) {
        this.gifView = gifView;
        this.imageView = imageView;
    }

    /**
     * state is the state shown now, previousState the one it replaces.
     */
    public void setProgress(int state, int previousState) {
        gifView.setVisibility(state == ScanStates.STATE_CONNECTING ? View.VISIBLE : View.GONE);
        imageView.setVisibility(state == ScanStates.STATE_SUCCESS ? View.VISIBLE : View.GONE);
        if (state == ScanStates.STATE_SUCCESS) {
            imageView.setImageResource(ScanStates.SUCCESS_STATE_ICON_RES);
        }
    }
}
