package com.teltetix.androidkit.mitenor;

/**
 * Asks a receiver for the right to show this phone's content. The answer comes to the
 * AuthorizationListener given to the builder, on the main thread.
 */
public interface AuthorizationApi extends Api {
    void requestToDisplay(int width, int height);

    interface AuthorizationListener {
        void authorizationIsGranted(AuthorizationApi source, int availableWidth, int availableHeight);

        void authorizationIsDenied(AuthorizationApi source, DeniedReason reason);

        enum DeniedReason {
            REJECTED, BUSY
        }
    }
}
