/*
 * Drives a panel inside the activity that asks a server whether the connected device's firmware is
 * current. show makes the panel visible, sets a checking message and, if a gateway instance
 * exists, calls fetchFirmwareInfo. That method waits 500 ms, registers an OTA config listener on
 * the gateway and requests the config. The config's vendor, firmware version and MAC address go to
 * the server's firmware check endpoint, and the reply becomes one status string posted back to the
 * main thread. hide clears the gateway's listener, removes any ad view and tells the activity if
 * it implements PanelVisibilityListener.
 */
package app.hotspot;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ixralor.IxraLorGateway;
import app.ixralor.ServerUrls;

import ui.PanelVisibilityListener;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.google.android.gms.ads.AdView;
import com.lorsato.miraapp.R;
import com.lorsato.miraapp.helper.AdsHelper;

import net.jalvovia.HttpClient;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpResponse;
import net.jalvovia.UrlRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareUpdatePanel {
    private final Activity activity;

    private View panel;
    private TextView statusText;
    private ImageButton closeButton;

    /**
     * Bound to the main looper: every view change here is posted through it, so show, hide and the
     * HTTP and gateway callbacks reach the views on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private AdsHelper adsHelper;
    /**
     * destroyAd does nothing while this is null.
     */
    private AdView adView = null;
    private RelativeLayout adContainer = null;

    /**
     * Stays null unless the activity itself implements PanelVisibilityListener; every notification
     * checks for null first.
     */
    private PanelVisibilityListener listener = null;

    public FirmwareUpdatePanel(Activity activity, AdsHelper adsHelper) {
        this.activity = activity;
        this.adsHelper = adsHelper;
        // Views are looked up in the activity, so its content view must already contain the panel;
        // if it does not, setting the close button's click listener fails with a
        // NullPointerException.
        bindViews();

        if(activity instanceof PanelVisibilityListener) {
            listener = (PanelVisibilityListener) activity;
        }
    }

    private void destroyAd() {
        if(adView != null) {
            adContainer.removeView(adView);
            adView.destroy();
        }
    }

    private void fetchFirmwareInfo(IxraLorGateway ixraLorGateway) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The listener is set before the config is requested, so a reply already has
                // somewhere to go.
                ixraLorGateway.setOtaListener(new IxraLorGateway.OtaConfigListener() {
                    @Override
                    public void onOtaConfig(String configJson) {
                        try {
                            JSONObject config = new JSONObject(configJson);
                            // A missing vendor, firmware_version or mac_address key throws
                            // JSONException, which the outer catch turns into the plain up-to-date
                            // message without a version.
                            String vendor = config.getString("vendor");
                            String firmwareVersion = config.getString("firmware_version");

                            // check firmware update
                            String url = ServerUrls.getBaseUrl(activity) + "api/firmware/check?&ota_vendor=" + vendor + "&firmware_version=" + firmwareVersion + "&macaddr=" + config.getString("mac_address");

                            // With vendor v, version 1.2 and MAC m, the URL is the base URL plus
                            // api/firmware/check?&ota_vendor=v&firmware_version=1.2&macaddr=m.
                            HttpRequest request = new UrlRequest(url);
                            request.setTimeout(3000);

                            HttpClient.getInstance().execute(request, new HttpClient.ResponseCallback() {
                                @Override
                                public void onResponse(Exception e, HttpResponse response, JSONObject result) {
                                    handleResponse(e, response, result);
                                }


                                public void handleResponse(Exception e, HttpResponse response, JSONObject result) {
                                    // A failed request (network error or timeout) is reported as
                                    // such. With no result otherwise, upgrade stays false and the
                                    // panel reports up to date.
                                    if (e != null) {
                                        e.printStackTrace();
                                    }

                                    // A result without a boolean upgrade key leaves this false,
                                    // and the panel reports up to date.
                                    boolean upgrade = false;
                                    if (result != null) {
                                        try {
                                            upgrade = result.getBoolean("upgrade");
                                        } catch (JSONException parseError) {
                                            parseError.printStackTrace();
                                        }
                                    }

                                    // An error outranks the result: with e set, the
                                    // connection-failed text wins even if upgrade is true.
                                    // Otherwise a true upgrade gives the update-available text,
                                    // and false gives the up-to-date text plus a newline, "v" and
                                    // the version, as in "\nv1.2".
                                    String message = e != null
                                            ? FirmwareUpdatePanel.this.activity.getResources().getString(R.string.connection_failed)
                                            : upgrade
                                            ? FirmwareUpdatePanel.this.activity.getResources().getString(R.string.firmware_update_now_available)
                                            : FirmwareUpdatePanel.this.activity.getResources().getString(R.string.firmware_update_up_to_date) + "\nv"+firmwareVersion;

                                    // The text is set 500 ms later on the main thread, whatever
                                    // thread delivered the response.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            statusText.setText(message);
                                        }
                                    }, 500);
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                            // This catch also covers a config string that is not valid JSON;
                            // either way the panel stops showing "checking".
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    FirmwareUpdatePanel.this.statusText.setText(FirmwareUpdatePanel.this.activity.getResources().getString(R.string.firmware_update_up_to_date));
                                }
                            }, 500);
                        }
                    }
                });

                ixraLorGateway.requestOtaConfig();
            }
        }, 500);
    }

    private void bindViews() {
        panel = activity.findViewById(R.id.panel_firmwire_update);
        adContainer = activity.findViewById(R.id.ad_container);

        statusText = activity.findViewById(R.id.firmware_update_status);

        closeButton = activity.findViewById(R.id.firmware_update_panel_close_button);
        // Closing by button goes through hide, so the listener cleanup and visibility callback run
        // the same way as a programmatic hide.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public void hide() {
        // Visibility is checked on the calling thread but changed in the posted task, so INVISIBLE
        // still counts as not hidden and gets the full hide.
        if(panel.getVisibility() != View.GONE) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    panel.setVisibility(View.GONE);
                    // The gateway outlives the panel: it keeps no listener of a hidden one.
                    if (IxraLorGateway.getInstance() != null)
                        IxraLorGateway.getInstance().setOtaListener(null);
                    destroyAd();
                    if (listener != null)
                        listener.onPanelVisibilityChanged(false);
                }
            });
        }
    }

    /**
     * Only VISIBLE counts; an INVISIBLE panel reports false.
     */
    public boolean isVisible() {
        return panel.getVisibility() == View.VISIBLE;
    }

    public void show(DeviceInfo device) {
        if(panel.getVisibility() != View.VISIBLE) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    panel.setVisibility(View.VISIBLE);
                    // This text stays until a response posts a new one.
                    statusText.setText(R.string.firmware_update_status_checking);

                    IxraLorGateway ixraLorGateway = IxraLorGateway.getInstance();
                    // Without a gateway instance no check is made, and the status stays on the
                    // checking message.
                    if(ixraLorGateway != null) {
                        FirmwareUpdatePanel.this.fetchFirmwareInfo(ixraLorGateway);
                    }

                    // The activity is told only after the panel is visible and the check is
                    // scheduled.
                    if (listener != null)
                        listener.onPanelVisibilityChanged(true);
                }
            });
        }
    }
}
