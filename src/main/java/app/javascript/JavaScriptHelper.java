/*
 * Builds and runs JavaScript for a WebView from raw resource scripts plus a version-tagged script
 * kept in SharedPreferences. selectLatestScript chooses between that stored script and a
 * downloaded one by the version tag that parseScriptVersion extracts. buildFullScript puts
 * metadata from buildParams and ScriptUtil ahead of the chosen script and the resource scripts.
 * evaluateScript then runs the result on the main thread.
 */
package app.javascript;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import scripts.ScriptResources;
import util.ScriptUtil;

public class JavaScriptHelper {
    private String getCoreScript(Context context) {
        return readRawResource(context, ScriptResources.core );
    }

    private String getExtraScript(Context context) {
        return readRawResource(context, ScriptResources.extra );
    }

    private String getFallbackScript(Context context) {
        return readRawResource(context, ScriptResources.fallback );
    }

    private String getBaseScript(Context context) {
        return readRawResource(context, ScriptResources.base );
    }

    /**
     * Returns the saved script, or the raw resource when none is saved; the resource is read on
     * every call because it is the default argument.
     */
    private String getStoredAiurScript(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AiurPrefs", Context.MODE_PRIVATE);
        return prefs.getString("AiurScript", readRawResource(context, ScriptResources.aiur));
    }

    /**
     * commit writes synchronously before returning.
     */
    public void saveStoredScript(Context context, String script) {
        SharedPreferences prefs = context.getSharedPreferences("AiurPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("AiurScript", script);
        editor.commit();
    }

    /**
     * Captures lazily up to the first semicolon, e.g. "AM_JAVASCRIPT_VERSION : 1.2;" gives "1.2";
     * no match or null input gives null.
     */
    public String parseScriptVersion(String script) {
        if (script != null) {
            String pattern = "AM_JAVASCRIPT_VERSION\\s*:\\s*(.*?);";
            Pattern pat = Pattern.compile(pattern);
            Matcher matcher = pat.matcher(script);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    public String getLoaderScript(Context context) {
        String fallbackCode = getFallbackScript(context);
        String coreCode = getCoreScript(context);
        String loaderCode = coreCode + fallbackCode;
        return loaderCode;
    }

    /**
     * The downloaded script wins only when both versions parse and the stored version compares
     * lexically less than or equal, e.g. stored "1.2" and downloaded "1.3" picks the download. A
     * missing version on either side keeps the stored script.
     */
    public String selectLatestScript(Context context, String downloadedAiur) {
        String rawVersion = null;
        String bestAiur = null;

        String rawAiur = getStoredAiurScript(context);
        rawVersion = parseScriptVersion(rawAiur);

        if (downloadedAiur == null) {
            bestAiur = rawAiur;
            Log.d("JavaScriptHelper", "No download aiur. Apply raw version: " + rawVersion);
        } else {
            Log.d("JavaScriptHelper", "downloadedAiur: " + downloadedAiur.length());
            String downloadedVersion = parseScriptVersion(downloadedAiur);
            if (downloadedVersion != null && rawVersion != null && rawVersion.compareTo(downloadedVersion) <= 0) {
                bestAiur = downloadedAiur;
                Log.d("JavaScriptHelper", "Apply downloaded version: " + downloadedVersion);
            }
            else {
                bestAiur = rawAiur;
                Log.d("JavaScriptHelper", "Apply raw version: " + rawVersion);
            }
        }
        return bestAiur;
    }

    /**
     * Joins the parts in fixed order: metadata, chosen script, core, base, extra.
     */
    public String buildFullScript(Context context, String serverUrl, String aiur) {
        String extraCode = getExtraScript(context);
        String coreCode = getCoreScript(context);
        String baseScript = getBaseScript(context);
        String metaData = ScriptUtil.buildMetaData(buildParams(serverUrl));
        String fullScript = metaData + aiur + coreCode + baseScript + extraCode;
        return fullScript;
    }

    /**
     * Posts to the main looper because WebView calls must run on the UI thread. The call does
     * nothing when context or webView is null, and no result callback is passed.
     */
    public static void evaluateScript(final Context context, final WebView webView, final String script) {
        if ((context != null) && (webView != null)) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(script, null);
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    private Map buildParams(String internalServerUrl) {
        String locale = Locale.getDefault().toString();
        if (locale == null) {
            locale = "";
        }
        String supportCache = "true";

        Map params = new HashMap();
        params.put("AM_INTERNAL_SERVER_URL", internalServerUrl);
        params.put("AM_LOCALE", locale);
        params.put("AM_SUPPORT_CACHE", supportCache);
        return params;
    }

    /**
     * On IOException the error is logged and an empty string is returned, so callers get ""
     * instead of an exception.
     */
    private String readRawResource(Context context, int resId) {
        try {
            Resources resources = context.getResources();
            InputStream inputStream = resources.openRawResource(resId);
            return ScriptUtil.readStream(inputStream);
        } catch (IOException e) {
            Log.e("JavaScriptHelper", "Failed to get script with exception: " + e.getMessage());
            return "";
        }
    }

}
