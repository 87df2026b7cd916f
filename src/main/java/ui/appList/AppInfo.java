/*
 * Immutable record of one supported DLNA app: package name, app name, version, and icon, display
 * and help links, all plain strings. Getters exist only for the app name, package name, icon link
 * and help link.
 */
package ui.appList;

/**
 * An object type that holds identification and information about DLNA supported apps.
 */
public class AppInfo {
    private final String packageName;
    private final String appName;
    private final String version;
    private final String iconLink;
    private final String displayLink;
    private final String helpLink;

    /**
     * DlnaAppList fills these, in this order, from the JSON fields package_name, app_name,
     * version, icon_link, display_link and help_link.
     */
    public AppInfo(String packageName, String appName, String version, String iconLink,
                   String displayLink, String helpLink) {
        this.packageName = packageName;
        this.appName = appName;
        this.version = version;
        this.iconLink = iconLink;
        this.displayLink = displayLink;
        this.helpLink = helpLink;
    }

    public String getAppName() {
        return appName;
    }

    public String getHelpLink() {
        return helpLink;
    }

    public String getIconLink() {
        return iconLink;
    }

    public String getPackageName() {
        return packageName;
    }
}
