/*
 * Loads two JSON app lists, each from SharedPreferences when a copy was saved there and otherwise
 * from a bundled raw resource, and refreshes the saved copies from the server. A single instance
 * is built on the first getInstance call. It reads the supported-apps list once and keeps only the
 * installed, enabled ApplicationInfo entries whose package names that list contains.
 * getSupportedApps instead re-reads the DLNA list on every call and turns it into AppInfo objects.
 * Both parsers take the array stored under the key that sorts last in the top-level JSON object.
 */
package app.ixralor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;

import app.config.ProductConfig;
import com.lorsato.miraapp.R;
import app.util.Logger;
import app.util.SendRequestTask;

import g2.CryptoUtils;

import ui.appList.AppInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the installed supported apps and the list of supported DLNA apps,
 * read from the stored preferences or else from the raw resources.
 *
 */

public class DlnaAppList {
	private Integer getAppsResId() {
		return R.raw.supported_apps;
	}

	private Integer getDlnaResId() { return R.raw.supported_dlna_apps; };

	/**
	 * Used as both the SharedPreferences file name and the key inside that file for the DLNA list.
	 */
	private static final String DLNA_PREFS = "supported_dlna_apps";

    private PackageManager packageManager;
    /**
     * Starts as the full installed-application list and is then replaced by the filtered
     * ApplicationInfo list in filterInstalledApps.
     */
    private List installedApps;
    /**
     * Rebuilt on each getSupportedApps call and empty until the first one.
     */
    private ArrayList supportedApps = new ArrayList();
    private final Context context;
    private static DlnaAppList instance;

    /**
     * Returns the saved JSON, or an empty string when nothing was saved; the refresh callbacks use
     * it to compare against a new server response.
     */
    static String loadStoredAppsJson(Context context) {
        return readStoredAppsJson(context);
    }

    static String loadStoredDlnaJson(Context context) {
        return readStoredDlnaJson(context);
    }

    /**
     * Falls back to the bundled resource only when nothing was saved; if that read fails, the
     * error is printed and "" is returned, which fails to parse and ends as an empty list.
     */
    private String loadAppsJson(){
        String supportedAppsJson = readStoredAppsJson(context);
        if (supportedAppsJson.isEmpty()) {
            try {
                supportedAppsJson = readRawAppsJson();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return supportedAppsJson;
    }

    /**
     * Same fallback as loadAppsJson, for the DLNA list.
     */
    private String loadDlnaJson(){
        String supportedDlnaAppsJson = readStoredDlnaJson(context);
        if (supportedDlnaAppsJson.isEmpty()) {
            try {
                supportedDlnaAppsJson = readRawDlnaJson();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return supportedDlnaAppsJson;
    }

    /**
     * Lazily builds the one shared instance; the Context from the first call is the one kept, and
     * later calls ignore their argument.
     */
    public static DlnaAppList getInstance(final Context context) {
        if (instance == null) {
            synchronized (DlnaAppList.class) {
                if (instance == null) {
                    instance = new DlnaAppList(context);
                }
            }
        }
        return instance;
    }

    private DlnaAppList(final Context context) {
        this.context = context;
        packageManager = context.getPackageManager();
        // Because initialize runs here, the first getInstance call reads the installed packages
        // and parses JSON on the calling thread.
        initialize();
    }

    /**
     * Runs once, from the constructor: the result of CryptoUtils.getInstalledApplications is
     * treated as a list of ApplicationInfo and is then narrowed to the supported apps.
     */
    private void initialize() {
        // acquire the list of installed apps
        installedApps = CryptoUtils.getInstalledApplications(packageManager);

        //read the json supported apps list from the prefs or the resources
        String supportedAppsJson = loadAppsJson();

        //filter out the installed versions of supported apps
        filterInstalledApps(supportedAppsJson);
    }

    /**
     * For each JSON entry in order, it scans installedApps and keeps every enabled ApplicationInfo
     * with the same package name, so the result follows the JSON order and a package listed twice
     * appears twice. Example: for JSON [A, B], with A installed but disabled and B installed and
     * enabled, the result is [B]. A JSONException ends the loop and keeps the matches found before
     * it.
     */
    private void filterInstalledApps(String jsonString) {
        List filteredAppList = new ArrayList();
        try {
            JSONArray jsonArray = parseJsonArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                String packageName = jsonArray.getJSONObject(i).getString("package_name");
                //check if package installed and enabled
                for (Iterator iterator = installedApps.iterator(); iterator.hasNext(); ) {
                    ApplicationInfo app = (ApplicationInfo) iterator.next();

                    if (packageName.equals(app.packageName)) {
                                if (app.enabled) {
                                    filteredAppList.add(app);
                                }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // From here on, installedApps holds only supported, enabled apps.
        installedApps = filteredAppList;
    }

	/**
	 * Throws JSONException when the text is not a JSON object (an empty string included) or when
	 * the last key does not hold an array.
	 */
	private JSONArray parseJsonArray(String supportedAppsJson) throws JSONException {
        JSONObject in = new JSONObject(supportedAppsJson);
        return getLatestArray(in);
    }

    /**
     * The file name and key are both getPrefsName(). A missing key yields
     * "".
     */
    private static String readStoredAppsJson(final Context context) {
        SharedPreferences supportedAppPreferences = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);

        //we have the SharedPreferences variable available. Return its value.
        if (supportedAppPreferences.contains(getPrefsName())) {
            String supportedAppsJson = supportedAppPreferences.getString(getPrefsName(), "");
            return supportedAppsJson;
        } else {
            return "";
        }
    }

    private static String readStoredDlnaJson(Context context) {
        // Same lookup as readStoredAppsJson, with DLNA_PREFS as both file name and key.
        SharedPreferences supportedDlnaAppPreferences = context.getSharedPreferences(getDlnaPrefsKey(), Context.MODE_PRIVATE);

        //we have the SharedPreferences variable available. Return its value.
        if (supportedDlnaAppPreferences.contains(getDlnaPrefsKey())) {
            String supportedDlnaAppsJson = supportedDlnaAppPreferences.getString(getDlnaPrefsKey(), "");
            return supportedDlnaAppsJson;
        } else {
            return "";
        }
    }

    /**
     * Reads the whole bundled resource as UTF-8 text in 1024-char chunks; the finally block closes
     * the stream even if reading or decoding throws.
     */
    private String readRawAppsJson() throws IOException {
        final Resources resources = context.getResources();
        final int rawResourceId = getAppsResId();

        InputStream inputStream = resources.openRawResource(rawResourceId);

        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            inputStream.close();
        }

        String jsonString = writer.toString();
        return jsonString;
    }

    /**
     * Same as readRawAppsJson, for the DLNA resource.
     */
    private String readRawDlnaJson() throws IOException {
        final Resources resources = context.getResources();
        final int rawResourceId = getDlnaResId();

        InputStream inputStream = resources.openRawResource(rawResourceId);

        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            inputStream.close();
        }

        String jsonString = writer.toString();
        return jsonString;
    }

    /**
     * Collects the top-level keys and returns the greatest one in String order, which is character
     * by character: "v1" and "v2" give "v2", while "9" beats "10" because '9' sorts after '1'. It
     * needs at least one key.
     */
    private static String latestKey(JSONObject in) {
        Iterator<String> keys = in.keys();
        List<String> allKeys = new ArrayList<>();
        while(keys.hasNext()) {
            String key = keys.next();
            allKeys.add(key);
        }
        Collections.sort(allKeys);
        String highestKey = allKeys.get(allKeys.size() - 1);

        return highestKey;
    }

    private JSONArray getLatestArray(JSONObject in) throws JSONException {
        // An object with no keys holds no list; it fails as a malformed list does.
        if (in.length() == 0) {
            throw new JSONException("No list in " + in);
        }
        // Without the empty check above, latestKey would call get(-1) and throw
        // IndexOutOfBoundsException, which the callers' JSONException handlers do not catch.
        String latestKey = latestKey(in);
        JSONArray latestArray = in.getJSONArray(latestKey);
        return latestArray;
    }

    /**
     * Re-reads the saved or bundled DLNA JSON on every call, so a list saved by refreshDlnaApps
     * appears on the next call; it returns the newly built list, which replaces the previous one.
     */
    public List getSupportedApps() {
        parseDlnaApps();
        return supportedApps;
    }

    private void parseDlnaApps() {
        //read the json supported DLNA apps list from the prefs or the resources
        String supportedDlnaAppsJson = loadDlnaJson();

        //turn it into the list of supported DLNA apps
        filterDlnaApps(supportedDlnaAppsJson);
    }

    /**
     * Builds one AppInfo per array entry, and all six string fields are required; a missing field
     * throws JSONException, which ends the loop and keeps the entries built before it.
     */
    private void filterDlnaApps(String jsonString) {
        List dlnaApps = new ArrayList();
        try {
            JSONArray jsonArray = parseJsonArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                String packageName = jsonArray.getJSONObject(i).getString("package_name");
                String appName = jsonArray.getJSONObject(i).getString("app_name");
                String version = jsonArray.getJSONObject(i).getString("version");
                String icon_link = jsonArray.getJSONObject(i).getString("icon_link");
                String display_link = jsonArray.getJSONObject(i).getString("display_link");
                String help_link = jsonArray.getJSONObject(i).getString("help_link");
                AppInfo newApp = new AppInfo(packageName, appName, version, icon_link, display_link,
                        help_link);
                dlnaApps.add(newApp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The cast holds because dlnaApps is created as an ArrayList above.
        supportedApps = (ArrayList)dlnaApps;
    }

    /**
     * Writes the JSON under DLNA_PREFS as both file and key, which is where readStoredDlnaJson
     * looks; commit writes synchronously on the calling thread.
     */
    public static void saveDlnaJson(Activity mainActivity, final String dlnaAppsJsonString) {
        final String key = getDlnaPrefsKey();
        SharedPreferences supportedDlnaAppsPreferences = mainActivity.getSharedPreferences(key,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = supportedDlnaAppsPreferences.edit();
        prefEditor.putString(key, dlnaAppsJsonString);
        prefEditor.commit();
    }

    /**
     * A null key falls back to getPrefsName(), and readStoredAppsJson looks only under that name,
     * so JSON stored under any other key is not seen by this class.
     */
    public static void saveAppsJson(Activity mainActivity, String dlnaAppsJsonString, String key) {
        //if key is null, use default pref name
        key = key != null ? key : getPrefsName();

        SharedPreferences supportedAppsPreferences = mainActivity.getSharedPreferences(key,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = supportedAppsPreferences.edit();
        prefEditor.putString(key, dlnaAppsJsonString);
        prefEditor.commit();
    }

    /**
     * Fetches the DLNA list from ServerUrls.getDlnaAppsUrl on the thread pool; a failure is only
     * logged.
     */
    public static void refreshDlnaApps(final Activity mainActivity) {
        SendRequestTask getSupportedAppsJson = new SendRequestTask();

        getSupportedAppsJson.setCallback(new SendRequestTask.SendRequestCallback() {
            @Override
            public void onFailure() {
                Logger.logVerbose("AsyncDataForDLNA", "AsyncFailed");
            }

            @Override
            public void onSuccess(String jsonString) {
                // Comparing first skips the write when the server returns the stored text
                // unchanged.
                if (!DlnaAppList.loadStoredDlnaJson(mainActivity).equals(jsonString)) {
                    //save the updated json files to the saved prefs
                    DlnaAppList.saveDlnaJson(mainActivity, jsonString);
                }
            }
        });
        // executeOnExecutor takes varargs, so the single URL is passed as a one-element array.
        String[] url = new String[1];
        url[0] = ServerUrls.getDlnaAppsUrl(mainActivity);
        getSupportedAppsJson.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    private static String getDlnaPrefsKey() {
        return DlnaAppList.DLNA_PREFS;
    }

    private static String getPrefsName() {
        return ProductConfig.mirascreenKey;
    }

    /**
     * Same flow as refreshDlnaApps, for the supported-apps list; the saved copy is read only by
     * initialize, so it takes effect the next time the singleton is built.
     */
    public static void refreshAppList(final Activity mainActivity) {
        SendRequestTask getSupportedAppsJson = new SendRequestTask();

        getSupportedAppsJson.setCallback(new SendRequestTask.SendRequestCallback() {
            @Override
            public void onFailure() {
                Logger.logVerbose("AsyncDataForDLNA", "AsyncFailed");
            }

            @Override
            public void onSuccess(String jsonString) {
                if (!DlnaAppList.loadStoredAppsJson(mainActivity).equals(jsonString)) {
                    //save the updated json files to the saved prefs
                    DlnaAppList.saveAppsJson(mainActivity, jsonString, ProductConfig.mirascreenKey);
                }
            }
        });
        String[] url = new String[1];
        url[0] = ServerUrls.getAppsUrl(mainActivity);
        getSupportedAppsJson.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

}
