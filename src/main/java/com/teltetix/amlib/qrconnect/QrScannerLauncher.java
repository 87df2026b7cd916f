/*
 * Starts the QR scanner activity for a result, passing the caller's options under the extra key
 * the activity reads; the default entry uses request code 4076, and results arrive in the caller's
 * onActivityResult.
 */
package com.teltetix.amlib.qrconnect;

import android.app.Activity;
import android.content.Intent;

public class QrScannerLauncher {
    public void startScanner(Activity activity, int requestCode, QrCustomObject qrCustomObject){
        Intent intent = new Intent(activity, QRScannerActivity.class);
        intent.putExtra("qr.custom.object.bundle.key", qrCustomObject.getParcelable());
        activity.startActivityForResult(intent, requestCode);
    }
    public void startScannerWithDefaultRequest(Activity activity, QrCustomObject qrCustomObject){
        startScanner(activity, 4076, qrCustomObject);
    }
}
