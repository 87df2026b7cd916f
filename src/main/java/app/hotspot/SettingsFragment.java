/*
 * Builds the settings screen from an XML preference resource and wires each entry to an action:
 * opening web pages in a separate activity, showing dialogs, switching push messaging on or off,
 * and running a two-step wifi permission chain before the hotspot dialog. A debug mode, toggled by
 * ten quick taps on the about message, decides whether the stage group stays on screen. When the
 * group is taken off, it is kept in a field so it can be put back. On resume, a background fetch
 * of the unread count updates the notification entry's icon on the main thread.
 */
package app.hotspot;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import g2.CastSettingsLauncher;
import g2.CryptoUtils;
import app.event.PushStatusEvent;
import app.ixralor.AppPreferences;
import app.ixralor.WebLinks;
import app.listener.ToolbarListener;
import app.util.Logger;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lorsato.miraapp.R;
import com.lorsato.miraapp.activity.SettingActivity;
import com.lorsato.miraapp.analytics.AuthHelper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragmentCompat
        implements ToolbarListener {

    private static final String TAG = "SettingsFragment";

    /**
     * Created in onCreate before setupPreferences runs, because the notification click and the
     * stage change listener both call into it.
     */
    private AuthHelper authHelper;
    /**
     * Holds the stage category while it is off the screen, so that it can be added back later.
     * Null means there is nothing to restore: the group is still on screen, or it was never found.
     */
    private Preference stagePreference;

    private void showHotspotDialog() {
        HotspotSettingsFragment hotspotSettingsFragment = new HotspotSettingsFragment();
        // Uses the fragment manager's dialog tag, so this is only reached once both wifi
        // permissions are granted.
        hotspotSettingsFragment.show(getFragmentManager(), "HOTSPOT");
    }

    /**
     * Only called while the stage preference is on the screen. If findPreference returned null,
     * the cast and setListener call would throw.
     */
    private void setupStagePreference() {
        ListPreference stageList = (ListPreference) findPreference("preference_stage");
        stageList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String prefVal = newValue.toString();
                ListPreference lp = (ListPreference) preference;
                // Maps the stored value to its position so the human-readable entry label, not the
                // raw value, is shown and saved.
                int idx = lp.findIndexOfValue(prefVal);
                CharSequence selectedEntries = lp.getEntries()[idx];
                preference.setSummary(selectedEntries);

                // The entry label is what gets stored. For example, picking the value at index 2
                // stores getEntries()[2].
                AppPreferences.setStageSite(selectedEntries.toString(), getActivity());

                // pass the current messaging token to the auth helper
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // A failed token fetch is dropped silently, so the auth helper is simply
                        // not refreshed for the new stage.
                        if (!task.isSuccessful()) {
                            return;
                        }

                        String token = task.getResult();
                        if (token != null) {
                            authHelper.fetchFirebaseIdToken(token);
                        }
                    }
                });

                // Posted on every stage change regardless of whether the token fetch succeeds.
                EventBus.getDefault().post(new PushStatusEvent(true));

                // Returning true lets the list preference persist the newly chosen value.
                return true;
            }
        });
        // Shows the current choice as the summary when the screen first opens. Later changes
        // update it in the listener above.
        stageList.setSummary(stageList.getEntry());
    }

    private void resetStagePreference() {
        // Re-adding only happens when a group was taken off earlier, so repeated calls do not add
        // it twice.
        if (this.stagePreference != null) {
            getPreferenceScreen().addPreference(this.stagePreference);
            this.stagePreference = null;
            // The listener must be attached again because the re-added group's list is looked up
            // afresh.
            setupStagePreference();
        }
    }

    private void disableDebugMode() {
        // The flag is saved before the screen changes, so a later isDebugMode call in the same
        // session sees the new state.
        AppPreferences.setTestMode(getContext(), false);
        addStagePreference();
    }

    private void enableDebugMode() {
        AppPreferences.setTestMode(getContext(), true);
        resetStagePreference();
    }

    private boolean isDebugMode() {
        return AppPreferences.isTestMode(getContext());
    }

    private void openSettingPage(String url) {
        Intent intent = new Intent(getContext(), SettingActivity.class);
        // The activity reads the page address from this extra, and the boolean extra asks it to
        // show its navigation bar.
        intent.putExtra("com.lorsato.miraapp.settingpath", url);
        intent.putExtra("com.lorsato.miraapp.navbar", true);
        startActivity(intent);
    }

    private void addStagePreference() {
        // Looks up the whole stage category, not the list inside it. Removing the category hides
        // the list with it.
        Preference stagePreference = findPreference("category_stage");
        if (stagePreference != null) {
            // Saved before removal so resetStagePreference can restore the same object.
            this.stagePreference = stagePreference;
            getPreferenceScreen().removePreference(stagePreference);
        }
    }

    private void setupPreferences() {
        // setup setting menu
        Preference miracastPreference = findPreference("key_miracast");
        miracastPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CastSettingsLauncher.openCastSettings(getActivity());
                return true;
            }
        });

        Preference dlnaPreference = findPreference("key_dlna");
        dlnaPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppListFragment appListFragment = new AppListFragment();
                appListFragment.show(getFragmentManager(), "DLNA");
                return true;
            }
        });
        getPreferenceScreen().removePreference(dlnaPreference);

        Preference tutorialPreference = findPreference("key_tutorial");
        tutorialPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String url = WebLinks.getTutorialUrl(getActivity());
                openSettingPage(url);
                return true;
            }
        });

        Preference chromecastMirrorPreference = findPreference("key_chromecast_mirror");
        chromecastMirrorPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String url = WebLinks.getChromecastMirrorUrl(getActivity());
                openSettingPage(url);
                return true;
            }
        });

        // The mirror help page is kept only when Google Play services reports SUCCESS. Any other
        // result, such as missing or outdated services, hides it.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS) {
            getPreferenceScreen().removePreference(chromecastMirrorPreference);
        }

        Preference faqPreference = findPreference("key_faq");
        faqPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String url = WebLinks.getFaqUrl(getActivity());
                openSettingPage(url);
                return true;
            }
        });

        final SwitchPreference pushNotificationPreference = (SwitchPreference) findPreference("key_push_notification");
        pushNotificationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The switch passes a Boolean. Going through toString keeps the parse working for
                // any value whose text is "true" or "false".
                boolean enabled = Boolean.parseBoolean(newValue.toString());
                setPushEnabled(enabled);

                return true;
            }
        });

        Preference aboutPreference = findPreference("key_about");
        aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Dialog dialog = new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.about_message)).create();
                dialog.show();
                // ten fast taps on the message toggle debug mode
                dialog.findViewById(android.R.id.message).setOnClickListener(new View.OnClickListener() {

                    private int clickCount = 0;
                    // Bound to the main looper so the reset runs on the same thread as the click
                    // handler, with no cross-thread access to clickCount.
                    private Handler handler = new Handler(Looper.getMainLooper());
                    private final Runnable resetRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Logger.logVerbose(TAG, "fast click timeout");
                            clickCount = 0;
                        }
                    };

                    @Override
                    public void onClick(View v) {
                        // Each tap cancels the pending reset and starts a new 700 ms window. Taps
                        // at 0, 500 and 1100 ms keep counting, but a gap of 800 ms lets the reset
                        // zero the count.
                        handler.removeCallbacks(resetRunnable);
                        handler.postDelayed(resetRunnable, 700);

                        clickCount += 1;
                        // Checks for exactly 10, then resets the count, so every further run of
                        // ten fast taps flips the mode again.
                        if (clickCount == 10) {
                            if (!isDebugMode()) {
                                Toast.makeText(getActivity(), "Debug mode is enabled.", Toast.LENGTH_LONG).show();
                                // Enabling puts the stage group back on screen, and disabling
                                // takes it off. The current saved flag picks which of the two
                                // happens.
                                enableDebugMode();
                            } else {
                                Toast.makeText(getActivity(), "Debug mode is disabled.", Toast.LENGTH_LONG).show();
                                disableDebugMode();
                            }
                            clickCount = 0;
                        }
                    }
                });
                return true;
            }
        });

        Preference hotspotPreference = findPreference("key_hotspot");
        hotspotPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Starts the permission chain. The hotspot dialog only opens after both wifi
                // permissions are confirmed, either here or in onRequestPermissionsResult.
                checkAccessWifiStatePermission();
                return true;
            }
        });

        Preference notificationPreference = findPreference("key_notification");
        notificationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                authHelper.openSettingsWithStoredAuth();
                return true;
            }
        });

        Preference analyticWebPreference = getPreferenceScreen().findPreference("key_open_analytic_web");
        analyticWebPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String url = WebLinks.getAnalyticsUrl(getActivity());
                openSettingPage(url);
                return true;
            }
        });

        Preference privacyPolicyPreference = findPreference("key_term_of_use");
        privacyPolicyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Dialog dialog = new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.privacy_policy_message)).create();
                dialog.show();

                return true;
            }
        });

        Preference appVersionPreference = findPreference("key_app_version");
        // The title is built from the version name returned for the current context.
        appVersionPreference.setTitle(" version : " + CryptoUtils.getVersionName(getContext()));

        // Sets up the starting layout: outside debug mode the stage group is taken off, and in
        // debug mode it stays and gets its listener.
        if (!isDebugMode()) {
            addStagePreference();
        } else {
            setupStagePreference();
        }
    }

    private void setPushEnabled(boolean enabled) {
        if (enabled) {
            // Turning on auto-init and requesting a token restarts token creation. Disabling turns
            // auto-init off and deletes the current token so no new one is made on its own.
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    task.isSuccessful();
                }
            });
        } else {
            FirebaseMessaging.getInstance().setAutoInitEnabled(false);
            FirebaseMessaging.getInstance().deleteToken();
        }
    }

    private void updateUnreadBadge(int count) {
        // Posts to the main looper because the caller may run on a background thread, and
        // preference icons must be changed on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Preference notificationPreference = findPreference("key_notification");
                // Any positive count shows the unread icon. Zero or a negative number shows the
                // normal icon.
                if (count > 0) {
                    notificationPreference.setIcon(R.drawable.pref_small_icon_notification_unread);
                } else {
                    notificationPreference.setIcon(R.drawable.pref_small_icon_notification);
                }
            }
        });

    }

    protected void checkAccessWifiStatePermission() {
        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                Manifest.permission.ACCESS_WIFI_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 555 ties this request to the first case in onRequestPermissionsResult,
            // which continues the chain.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_WIFI_STATE},
                    555);
        } else {
            checkChangeWifiStatePermission();
        }
    }

    protected void checkChangeWifiStatePermission() {
        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                Manifest.permission.CHANGE_WIFI_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 666 ties this request to the second case in onRequestPermissionsResult,
            // which opens the dialog once the permission is granted.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CHANGE_WIFI_STATE},
                    666);
        } else {
            showHotspotDialog();
        }
    }

    /**
     * Needs the hosting activity to have a Toolbar with id toolbar. Always returns true.
     */
    @Override
    public boolean updateToolbar() {
        // Only the title is cleared. Any other toolbar state is left as the activity set it.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle("");
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // hide list dividers
        setDivider(new ColorDrawable(Color.TRANSPARENT));
        setDividerHeight(0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences are loaded here rather than in onCreatePreferences, which is left empty,
        // so setupPreferences below can find every key.
        addPreferencesFromResource(R.xml.settings);

        // Without this, onCreateOptionsMenu would not be called, and the toolbar title would not
        // be cleared.
        setHasOptionsMenu(true);

        authHelper = new AuthHelper(getActivity());

        setupPreferences();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The toolbar is reset each time the options menu is built, so the title stays empty when
        // this fragment's menu is rebuilt.
        updateToolbar();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 555:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkChangeWifiStatePermission();
                }
                return;

            case 666:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showHotspotDialog();
                }
                return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // An empty stored token means there is no saved login, so no unread count is fetched.
        String token = AppPreferences.getToken(getActivity());
        if (!token.isEmpty()) {
            new AsyncTask<AuthHelper, Void, Void>() {
                @Override
                protected Void doInBackground(AuthHelper... helper) {
                    // The helper is passed as the task's argument. The callback parses the
                    // response and reads the field "unread", defaulting to 0. For example,
                    // {"unread":3} sets the unread icon, and {} sets the normal icon.
                    helper[0].fetchJsonWithStoredToken(new AuthHelper.JsonResultCallback() {
                        @Override
                        public void onResult(String json) {
                            int unread = 0;
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                unread = jsonObject.optInt("unread", 0);
                                updateUnreadBadge(unread);
                            } catch (JSONException e) {
                                // On malformed JSON the stack trace is printed and the badge is
                                // left as it was.
                                e.printStackTrace();
                            }
                        }
                    });
                    return null;
                }

                @Override
                protected void onPostExecute(Void unused) {

                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, authHelper);
        }
    }
}
