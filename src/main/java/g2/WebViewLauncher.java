/*
 * Starts the web view activity from the given context through an explicit intent.
 */
package g2;

import android.content.Context;
import android.content.Intent;

import com.alsara.h5plugin.WebView;

public abstract class WebViewLauncher {
    public static void openWebView(Context context) {
        context.startActivity(new Intent(context, WebView.class));
    }
}
