package com.teltetix.androidkit.mitenor;

/**
 * Told when an Api could not reach its receiver or lost the link to it.
 */
public interface ConnectionManager {
    void onConnectionFailed(Api source, Exception e);
}
