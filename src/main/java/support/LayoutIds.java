/*
 * The layout resource id of the QR scanner screen.
 */
package support;

import com.lorsato.miraapp.R;

public final class LayoutIds {
    public static final int main = R.layout.activity_qr_scanner;
}
