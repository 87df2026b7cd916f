package com.teltetix.androidkit.mitenor;

/**
 * One link to a receiver for one kind of work (display, media, messages, authorization).
 */
public interface Api {
    void connect();
    void disconnect();
}
