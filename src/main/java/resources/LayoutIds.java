package resources;

import com.lorsato.miraapp.R;

/**
 * Layouts of the H5 game page.
 */
public final class LayoutIds {
    public static final int activityWebView = R.layout.activity_web_view;
}
