package support;

import com.lorsato.miraapp.R;

/**
 * The QR scanner's state images and the states its progress view shows.
 */
public final class ScanStates {
    public static final int SUCCESS_STATE_ICON_RES = R.drawable.qr_success_icon;
    public static final int RETRY_STATE_IMAGE_RES = R.drawable.qr_retry_image;

    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_SUCCESS = 2;
}
