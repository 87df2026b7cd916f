/*
 * Carries the AuthorizationListener to the device: build() passes this whole builder to
 * createAuthorizationApi, so set the listener before build().
 */
package com.teltetix.androidkit.mitenor;

public class AuthorizationApiBuilder extends ApiBuilder {
    private AuthorizationApi.AuthorizationListener authorizationListener;

    public AuthorizationApiBuilder(MiteNorSdk sdk, DeviceInfo device) {
        super(sdk, device);
    }

    /**
     * Returns this so calls chain; a second call replaces the first listener.
     */
    public AuthorizationApiBuilder setAuthorizationListener(AuthorizationApi.AuthorizationListener listener) {
        this.authorizationListener = listener;
        return this;
    }

    public AuthorizationApi.AuthorizationListener getAuthorizationListener() {
        return authorizationListener;
    }

    @Override
    public AuthorizationApi build() {
        return getDevice().createAuthorizationApi(this);
    }
}
