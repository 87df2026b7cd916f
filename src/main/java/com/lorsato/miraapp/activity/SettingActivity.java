/*
 * Hosts a WebView that loads an address passed in the launching intent, with optional back and
 * forward buttons and pull-to-refresh around it. onCreate finds the views and then calls
 * configureWebView, which installs the page and chrome clients and starts the load. The page
 * client keeps the nav buttons and the refresh spinner in step with each navigation. Web file
 * inputs go out through startActivityForResult with request code 100, and the chosen URIs come
 * back in onActivityResult through the shared filePathCallback field. While registered with the
 * IxraLorGateway stream, any disconnect closes the screen.
 */
package com.lorsato.miraapp.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorsato.miraapp.R;

import app.ixralor.IxraLorGateway;

public class SettingActivity extends AppCompatActivity implements IxraLorGateway.StreamListener {
    private WebView webView;
    private SwipeRefreshLayout refreshLayout;
    private String url;
    private LinearLayout navBar;
    private ImageButton backButton;
    private ImageButton forwardButton;
    /**
     * Pending web file-chooser callback, held between onShowFileChooser and onActivityResult; null
     * means no chooser is waiting for an answer.
     */
    public ValueCallback filePathCallback = null;

    /**
     * Needs url, refreshLayout and both nav buttons already set, because it starts loading
     * this.url and its page client calls updateNavButtons and the refresh methods; onCreate calls
     * it last for that reason.
     */
    private void configureWebView(WebView webView) {
        WebSettings websettings = webView.getSettings();
        websettings.setJavaScriptEnabled(true);
        websettings.setSupportMultipleWindows(false);
        websettings.setDomStorageEnabled(true);
        // LOAD_NO_CACHE makes every load, swipe reloads included, go to the network instead of
        // using cached copies.
        websettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        websettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.setWebChromeClient(this.chromeClient);
        this.webView.setWebViewClient(new WebViewClient() {
            public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
                // canGoBack and canGoForward depend on the history list, so the buttons are
                // refreshed whenever it changes.
                SettingActivity.this.updateNavButtons();
            }

            public void onPageFinished(WebView webView, String url) {
                SettingActivity.this.updateNavButtons();
                // Ends the spinner started in onPageStarted, whether the load came from a link, a
                // button or a swipe.
                SettingActivity.this.stopRefreshing();
                super.onPageFinished(webView, url);
            }

            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                SettingActivity.this.updateNavButtons();
                // The spinner is shown for every navigation, not only for swipe reloads.
                SettingActivity.this.startRefreshing();
                super.onPageStarted(webView, url, favicon);
            }
        });
        this.webView.loadUrl(this.url);
        updateNavButtons();
    }

    private final WebChromeClient chromeClient = new ChromeClient();

    public class ChromeClient extends WebChromeClient {
        public boolean onJsAlert(WebView view, String url, String message, JsResult jsResult) {
            // Returning true below tells the WebView the alert is handled, and the page waits
            // until jsResult.confirm() runs; the dialog cannot be cancelled, so OK is the only way
            // out and it always confirms.
            new AlertDialog.Builder(SettingActivity.this, R.style.AlertDialogStyle).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    jsResult.confirm();
                }
            }).setCancelable(false).create().show();
            return true;
        }

        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // Only one chooser may be pending, so an older callback is answered with null, which
            // releases that page input instead of leaving it waiting.
            if (SettingActivity.this.filePathCallback != null) {
                SettingActivity.this.filePathCallback.onReceiveValue(null);
                SettingActivity.this.filePathCallback = null;
            }
            SettingActivity.this.filePathCallback = filePathCallback;

            Intent intent = fileChooserParams.createIntent();
            try {
                SettingActivity.this.startActivityForResult(intent, 100);
            } catch (ActivityNotFoundException e) {
                // The callback is dropped and false is returned, so the WebView treats the file
                // request as not handled.
                SettingActivity.this.filePathCallback = null;
                Toast.makeText(SettingActivity.this, "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }
    }

    /**
     * Each button is enabled and given its icon from the same check: the m1 icon when a move is
     * possible, m0 otherwise; the null checks let it run before the buttons are found.
     */
    private void updateNavButtons() {
        if (this.webView != null) {
            if (this.backButton != null) {
                this.backButton.setEnabled(this.webView.canGoBack());
                this.backButton.setImageResource(this.webView.canGoBack() ? R.drawable.icon_left_m1 : R.drawable.icon_left_m0);
            }
            if (this.forwardButton != null) {
                this.forwardButton.setEnabled(this.webView.canGoForward());
                this.forwardButton.setImageResource(this.webView.canGoForward() ? R.drawable.icon_right_m1 : R.drawable.icon_right_m0);
            }
        }
    }

    private void stopRefreshing() {
        this.refreshLayout.setRefreshing(false);
    }

    private void startRefreshing() {
        this.refreshLayout.setRefreshing(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 100 is the request code used by onShowFileChooser; any other result goes to the
        // superclass.
        if(requestCode != 100){
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if(filePathCallback == null) return;
        // parseResult gives null when the picker is cancelled, so the page receives null and its
        // input resets; clearing the field afterwards lets the next chooser start fresh.
        Uri[] uris = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
        filePathCallback.onReceiveValue(uris);
        filePathCallback = null;
    }

    @Override
    public void onBackPressed() {
        // Back walks the web history first and leaves the activity only when there is no earlier
        // page.
        if (this.webView == null || !this.webView.canGoBack()) {
            super.onBackPressed();
        } else {
            this.webView.goBack();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        this.webView = findViewById(R.id.webView1);
        // The launching intent must carry extras, because getExtras() is dereferenced without a
        // check.
        this.url = getIntent().getExtras().getString("com.lorsato.miraapp.settingpath");
        this.navBar = findViewById(R.id.nav_bar);
        // The nav bar is visible only when the navbar extra is true; a missing extra defaults to
        // false, so it stays hidden.
        this.navBar.setVisibility(!getIntent().getExtras().getBoolean("com.lorsato.miraapp.navbar", false) ? View.GONE : View.VISIBLE);
        this.backButton = findViewById(R.id.nav_back);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (SettingActivity.this.webView.canGoBack()) {
                    SettingActivity.this.webView.goBack();
                }
            }
        });
        this.forwardButton = findViewById(R.id.nav_forward);
        this.forwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (SettingActivity.this.webView.canGoForward()) {
                    SettingActivity.this.webView.goForward();
                }
            }
        });
        this.refreshLayout = findViewById(R.id.swiperefresh);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                SettingActivity.this.webView.reload();
            }
        });
        configureWebView(this.webView);
    }

    protected void onResume() {
        super.onResume();
        // getInstance may return null, in which case no listener is added; registration happens on
        // every resume.
        if (IxraLorGateway.getInstance() != null) {
            IxraLorGateway.getInstance().addListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with addListener in onResume, so the gateway keeps no closed screen.
        if (IxraLorGateway.getInstance() != null) {
            IxraLorGateway.getInstance().removeListener(this);
        }
        super.onDestroy();
    }

    /**
     * Stream results are not used by this screen.
     */
    @Override
    public void onResult(String result) {

    }

    @Override
    public void onDisconnected(int errorCode, String result) {
        // Any disconnect, whatever its error code, closes this screen.
        finish();
    }
}
