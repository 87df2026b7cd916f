package auth;

import android.content.Context;

/**
 * The auth info posted to the cloud: the push auth id with the app's cloud token.
 */
public class AuthInfo {
    private final String auth_id;
    private final String ezmira_token;
    private final String app_id;
    private final String os = "android";

    public AuthInfo(Context context, String authId, String cloudToken) {
        this.auth_id = authId;
        this.ezmira_token = cloudToken;
        this.app_id = context.getPackageName();
    }
}
