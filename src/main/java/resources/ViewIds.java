package resources;

import com.lorsato.miraapp.R;

/**
 * Views of the H5 game page.
 */
public final class ViewIds {
    public static final int webView = R.id.h5_web_view;
    public static final int closeButton = R.id.h5_close_button;
    public static final int reloadButton = R.id.h5_reload_button;
}
