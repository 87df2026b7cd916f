/*
 * Callbacks from the app list: the info button, launching an installed app, or asking to install
 * one.
 */
package ui.appList;

import android.content.pm.ApplicationInfo;

public interface AppListListener {
    void onInfoClick(AppInfo info);
    void onAppLaunch(ApplicationInfo appInfo);
    void onInstallRequest(AppInfo info);
}
