package com.lorsato.miraapp.http;

import http.cache.CachedHttpCallback;
import http.cache.HttpGetCallback;
import http.cache.HttpHeadCallback;
import http.cache.HttpPostCallback;

import android.content.Context;

import java.util.UUID;

/**
 * On one path, serves GET through the get callback, POST through the post callback, and HEAD,
 * with both cached handlers working in the cache directory.
 */
public class HttpRelayServer extends HttpServer {
    private CachedHttpCallback getHandler;
    private CachedHttpCallback postHandler;

    public HttpRelayServer(Context context) {
        // Port 0 is handed to createServer. getPort reports the socket's actual local port, not
        // this value.
        this(context, 0);
    }

    public HttpRelayServer(Context context, int port) {
        // The path holds a random secret, so only the pages handed getUrl (the app's injected
        // scripts) reach the relay; other pages and hosts get 404.
        this(context, port, "/" + UUID.randomUUID() + "/");
    }

    public HttpRelayServer(Context context, int port, String path) {
        super(context, port, path);
        this.getHandler = new HttpGetCallback(context.getCacheDir());
        this.getHandler.rescheduleCleanup();
        this.router.get(path, this.getHandler);
        this.postHandler = new HttpPostCallback(context.getCacheDir());
        this.postHandler.rescheduleCleanup();
        this.router.post(path, this.postHandler);
        this.router.addHandler("HEAD", path, new HttpHeadCallback());
    }
}
