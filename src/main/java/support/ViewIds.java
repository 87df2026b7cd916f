/*
 * Collects the ids of the QR scanner layout's views as public static int constants, each copied
 * from the matching R.id entry, so that other code can look those views up through one class. The
 * class holds no state and no behavior beyond these values.
 */
package support;

import com.lorsato.miraapp.R;

/**
 * The views of the QR scanner layout.
 */
public final class ViewIds {
    public static final int scannerLayout = R.id.qr_scanner_layout;
    public static final int connectingLayout = R.id.qr_connecting_layout;
    public static final int retryLayout = R.id.qr_retry_layout;
    public static final int statusText = R.id.qr_status_text;
    public static final int deviceNameText = R.id.qr_device_name_text;
    public static final int actionButton = R.id.qr_action_button;
    public static final int optionButton = R.id.qr_option_button;
    public static final int statusIcon = R.id.qr_status_icon;
    public static final int barcodeViewId = R.id.qr_barcode_view;
    public static final int topViewId = R.id.qr_top_view;
    public static final int bottomViewId = R.id.qr_bottom_view;
    public static final int gifViewId = R.id.qr_gif_view;
    public static final int imageViewId = R.id.qr_image_view;
}
