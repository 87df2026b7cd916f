/*
 * Resource ids for the scanner's texts, not the texts themselves: each must be resolved, for
 * example with Context.getString, before it is shown.
 */
package support;

import com.lorsato.miraapp.R;

/**
 * The QR scanner's default texts.
 */
public final class DefaultResources {
    public static final int ERROR_MESSAGE = R.string.qr_error_message;
    public static final int SUCCESS_MESSAGE = R.string.qr_success_message;
    public static final int CONNECTING_MESSAGE = R.string.qr_connecting_message;
    public static final int BUTTON_TEXT = R.string.qr_button_text;
    public static final int HEADER = R.string.qr_header;
}
