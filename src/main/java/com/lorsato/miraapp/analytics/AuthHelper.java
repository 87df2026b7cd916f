/*
 * Gets a server token, keeps it in AppPreferences, and uses it to fetch user-info JSON, open the
 * settings screen, post device pairing data, and post auth info next to a Firebase ID token. Each
 * public entry point reads the stored token first. If that token is empty, it calls
 * fetchEzmiraToken, saves the result, and then runs the same private step, so later calls reuse
 * the saved token. Every request goes through the shared HttpClient with a 1500 timeout and
 * reports back only through callbacks. Errors are printed or logged and the callback is skipped,
 * so callers must not rely on ever hearing back.
 */
package com.lorsato.miraapp.analytics;

import auth.AuthInfo;
import auth.PairingInfo;
import encoding.UrlCodec;
import app.ixralor.AppPreferences;
import app.ixralor.ServerUrls;
import app.util.Logger;

import body.StringBody;
import net.jalvovia.HttpClient;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpResponse;
import http.PostRequest;
import net.jalvovia.UrlRequest;
import net.ralmero.SslConfigurator;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorsato.miraapp.activity.SettingActivity;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthHelper {
    private static final String TAG = "AuthHelper";

    public interface JsonResultCallback {
        public void onResult(String json);
    }

    public interface TokenCallback {
        public void onToken(String token);
    }

    /**
     * serializeNulls makes null fields of AuthInfo and the pairing map appear as JSON nulls
     * instead of being left out of the request bodies.
     */
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    /**
     * Stays null when no FirebaseApp exists for the context. fetchFirebaseIdToken then returns at
     * once, while the token-only methods still work.
     */
    private FirebaseAuth firebaseAuth;
    private final Context context;

    public AuthHelper(Context context) {
        this.context = context;
        // FirebaseAuth.getInstance needs an initialized default app, so it is only called when
        // getApps reports at least one.
        if (!FirebaseApp.getApps(context).isEmpty()) {
            firebaseAuth = FirebaseAuth.getInstance();
        }
    }

    /**
     * Sends the user-info request with the server token as a bearer credential. The callback runs
     * only when the response text is non-null, so on failure the caller gets no call at all.
     */
    private void fetchJson(String token, JsonResultCallback callback) {
        String userInfoUrl = ServerUrls.getUserInfoUrl(context);

        HttpClient httpClient = HttpClient.getInstance();
        try {
            URL url = new URL(userInfoUrl);
            // SSL is configured only for https URLs, and upper-casing makes the scheme check
            // case-insensitive. A malformed URL is only printed; the request below still goes out
            // with the same string.
            if (url.getProtocol().toUpperCase().equals("HTTPS")) {
                SslConfigurator.configureSsl(httpClient, url);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        HttpRequest request = new UrlRequest(userInfoUrl);
        request.setTimeout(1500);
        request.addHeader("Authorization", "Bearer " + token);
        HttpClient.getInstance().executeText(request, new HttpClient.TextCallback() {
            @Override
            public void onResponse(Exception e, HttpResponse httpResponse, String result) {
                if (result != null) {
                    Logger.logVerbose(TAG, "result json = " + result);
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Both extras are read by SettingActivity: the page to load and a flag for its navigation bar.
     */
    private void openSettings(String url) {
        Intent intent = new Intent(context, SettingActivity.class);
        intent.putExtra("com.lorsato.miraapp.settingpath", url);
        intent.putExtra("com.lorsato.miraapp.navbar", true);
        context.startActivity(intent);
    }

    private void openSettingsWithAuth(String token) {
        String settingUrl = ServerUrls.getSettingsUrl(context);
        // The token is encoded before it is appended as the auth_id query value, so reserved
        // characters in it cannot split or end the query string.
        openSettings(settingUrl + "?auth_id=" + UrlCodec.encode(token));
    }

    /**
     * The first argument here is the authId passed to fetchFirebaseIdToken, not a server token.
     * The server token comes from preferences, or from a fresh fetch that is saved first.
     */
    private void sendWithIdToken(String token, String idToken) {
        String storedToken = AppPreferences.getToken(this.context);
        if (!storedToken.isEmpty()) {
            postAuthInfo(token, idToken, storedToken);
        } else {
            fetchEzmiraToken(new TokenCallback() {
                @Override
                public void onToken(String fetchedToken) {
                    AppPreferences.setToken(AuthHelper.this.context, fetchedToken);
                    postAuthInfo(token, idToken, fetchedToken);
                }
            });
        }
    }

    /**
     * The Firebase ID token goes in the Authorization header. The authId and the server token
     * travel in the JSON body built by AuthInfo. The response is only logged.
     */
    private void postAuthInfo(String authId, String idToken, String token) {
        HttpRequest request = new PostRequest(ServerUrls.getAuthInfoUrl(this.context));
        request.setTimeout(1500);
        AuthInfo authInfo = new AuthInfo(this.context, authId, token);
        request.addHeader("Authorization", "Bearer " + idToken);
        request.setBody(new StringBody(gson.toJson(authInfo)));
        HttpClient.getInstance().execute(request, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, HttpResponse response, JSONObject result) {
                Logger.logVerbose(TAG, "result json = " + result);
            }
        });
    }

    /**
     * Uses the server token as the bearer credential. The body is the map from PairingInfo,
     * serialized with null fields kept.
     */
    private void postPairingInfo(String token, DeviceInfo deviceInfo) {
        HttpRequest request = new PostRequest(ServerUrls.getPairingInfoUrl(this.context));
        request.setTimeout(1500);
        request.addHeader("Authorization", "Bearer " + token);
        PairingInfo pairingInfo = new PairingInfo(this.context, deviceInfo);
        request.setBody(new StringBody(gson.toJson(pairingInfo.getPairingInfo())));
        HttpClient.getInstance().execute(request, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, HttpResponse response, JSONObject result) {
                Logger.logVerbose(TAG, "result json = " + result);
            }
        });
    }

    /**
     * The callback receives the raw response text, and only when the request succeeds.
     */
    public void fetchJsonWithStoredToken(JsonResultCallback callback) {
        String token = AppPreferences.getToken(this.context);
        if (!token.isEmpty()) {
            fetchJson(token, callback);
        } else {
            fetchEzmiraToken(new TokenCallback() {
                @Override
                public void onToken(String fetchedToken) {
                    AppPreferences.setToken(AuthHelper.this.context, fetchedToken);
                    fetchJson(fetchedToken, callback);
                }
            });
        }
    }

    /**
     * The callback runs only when there is no exception, the result is non-null, and "status" is
     * true. getBoolean throws JSONException when "status" is missing or not a boolean, and that is
     * only printed. optString yields an empty string if "ezmira_token" is absent. The callers then
     * store that empty value, and their next call fetches again.
     */
    public void fetchEzmiraToken(TokenCallback callback) {
        String tokenUrl = ServerUrls.getTokenUrl(this.context);

        HttpClient httpClient = HttpClient.getInstance();
        try {
            URL url = new URL(tokenUrl);
            if (url.getProtocol().toUpperCase().equals("HTTPS")) {
                SslConfigurator.configureSsl(httpClient, url);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        HttpRequest request = new UrlRequest(tokenUrl);
        request.setTimeout(1500);
        HttpClient.getInstance().execute(request, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, HttpResponse response, JSONObject result) {
                if (e == null) {
                    try {
                        if (result != null) {
                            if (result.getBoolean("status")) {
                                String token = result.optString("ezmira_token");
                                callback.onToken(token);
                            }
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens the settings page authorized with the stored token, fetching and saving one first when
     * none is stored.
     */
    public void openSettingsWithStoredAuth() {
        String token = AppPreferences.getToken(context);
        if (!token.isEmpty()) {
            openSettingsWithAuth(token);
        } else {
            fetchEzmiraToken(new TokenCallback() {
                @Override
                public void onToken(String fetchedToken) {
                    AppPreferences.setToken(AuthHelper.this.context, fetchedToken);
                    openSettingsWithAuth(fetchedToken);
                }
            });
        }
    }

    /**
     * Gets a Firebase ID token for the current user and then posts it with authId through
     * sendWithIdToken. It does nothing when Firebase is unavailable.
     */
    public void fetchFirebaseIdToken(final String authId) {
        if (firebaseAuth == null) {
            return;
        }
        FirebaseUser user = firebaseAuth.getCurrentUser();
        // Shared by both branches below, so the token handling is the same whether a user already
        // existed or was just created.
        OnCompleteListener<GetTokenResult> listener = new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    Logger.logVerbose(TAG, "getUserToken:success");
                    String idToken = task.getResult().getToken();
                    sendWithIdToken(authId, idToken);
                } else {
                    Logger.logErrorWithThrowable(TAG, "getUserToken:failure", task.getException());
                }
            }
        };
        // Without a current user, an anonymous account is created first, and the token is
        // requested only after sign-in succeeds.
        if (user == null) {
            firebaseAuth.signInAnonymously()
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                Logger.logVerbose(TAG, "signInAnonymously:success");
                                // getIdToken(false) reuses a cached ID token unless it has
                                // expired, instead of forcing a refresh.
                                firebaseAuth.getCurrentUser().getIdToken(false).addOnCompleteListener(listener);
                            } else {
                                Logger.logErrorWithThrowable(TAG, "signInAnonymously:failure", task.getException());
                            }
                        }
                    });
        } else {
            user.getIdToken(false).addOnCompleteListener(listener);
        }
    }

    /**
     * Posts pairing data for deviceInfo, fetching and saving a server token first when none is
     * stored.
     */
    public void pairDevice(DeviceInfo deviceInfo) {
        String token = AppPreferences.getToken(this.context);
        if (!token.isEmpty()) {
            postPairingInfo(token, deviceInfo);
        } else {
            fetchEzmiraToken(new TokenCallback() {
                @Override
                public void onToken(String fetchedToken) {
                    AppPreferences.setToken(AuthHelper.this.context, fetchedToken);
                    postPairingInfo(fetchedToken, deviceInfo);
                }
            });
        }
    }
}
