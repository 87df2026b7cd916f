/*
 * Two dialogs, one per guide, each inflate the connect_guide layout, load a bundled HTML page from
 * the app's assets into its WebView, and close on the closebtn2 button. The page is chosen from
 * the device's default locale: country code cn picks the _cn page, and every other country gets
 * the _en page. Each method creates the dialog after the page load has started and shows it as its
 * last step.
 */
package app.ixralor;

import com.lorsato.miraapp.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import java.util.Locale;

/**
 * Shows the "how to" connection guides from the bundled assets in a dialog.
 */

public abstract class ConnectGuideDialog {

    public static void showMiracastGuide(final Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // A null parent is fine here because setView attaches the layout to the AlertDialog.
        View dialogLayout = inflater.inflate(R.layout.connect_guide, null);
        WebView wv = dialogLayout.findViewById(R.id.webView1_connect_guide);
        // getCountry gives the region code, such as "CN" for a China locale, and lowercasing lets
        // it match "cn"; the locale's language plays no part, and a locale with no country gives
        // "", which selects the _en page.
        String language = Locale.getDefault().getCountry().toLowerCase();

        String url = "file:///android_asset/connect_guide/android_miracast_howto_en.html";
        if (language.equals("cn")) {
            url = "file:///android_asset/connect_guide/android_miracast_howto_cn.html";
        }

        wv.loadUrl(url);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(dialogLayout)
                .create();

        // The listener captures the final dialog so the close button can dismiss it.
        dialogLayout.findViewById(R.id.closebtn2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Same steps as showMiracastGuide, with the ezmira pages.
     */
    public static void showEzmiraGuide(final Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.connect_guide, null);
        WebView wv = dialogLayout.findViewById(R.id.webView1_connect_guide);
        String language = Locale.getDefault().getCountry().toLowerCase();

        String url = "file:///android_asset/connect_guide/android_ezmira_howto_en.html";
        if (language.equals("cn")) {
            url = "file:///android_asset/connect_guide/android_ezmira_howto_cn.html";
        }

        wv.loadUrl(url);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(dialogLayout)
                .create();

        dialogLayout.findViewById(R.id.closebtn2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
