package com.lorsato.miraapp.http;

import app.http.handler.HttpCachedCallback;
import app.http.handler.HttpHeadCallback;
import app.http.handler.HttpPostBodyCallback;
import app.http.handler.HttpPostCallback;

import android.content.Context;

/**
 * On one path, serves GET through the post callback, POST through the body callback, and HEAD,
 * with both cached handlers working in the cache directory.
 */
public class HttpRelayServer extends HttpServer {
    private HttpCachedCallback fileHandler;
    private HttpCachedCallback cacheHandler;

    public HttpRelayServer(Context context) {
        // Port 0 is handed to createServer. getPort reports the socket's actual local port, not
        // this value.
        this(context, 0);
    }

    public HttpRelayServer(Context context, int port) {
        this(context, port, "/");
    }

    public HttpRelayServer(Context context, int port, String path) {
        super(context, port, path);
        this.fileHandler = new HttpPostCallback(context.getCacheDir());
        this.fileHandler.resetExpiryCleanup();
        this.router.get(path, this.fileHandler);
        this.cacheHandler = new HttpPostBodyCallback(context.getCacheDir());
        this.cacheHandler.resetExpiryCleanup();
        this.router.post(path, this.cacheHandler);
        this.router.addHandler("HEAD", path, new HttpHeadCallback());
    }
}
