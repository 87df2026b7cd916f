/*
 * Hands out a new WifiNetworkSuggestion.Builder on each call to create.
 */
package support;

import android.net.wifi.WifiNetworkSuggestion;

public final class SuggestionBuilderFactory {
    public static WifiNetworkSuggestion.Builder create() {
        return new WifiNetworkSuggestion.Builder();
    }
}
