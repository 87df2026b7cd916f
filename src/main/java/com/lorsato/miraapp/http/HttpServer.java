/*
 * Wraps an HttpRouter in a start/stop lifecycle for a local HTTP server on a chosen port and path.
 * The constructor registers an OPTIONS handler for CORS preflight on the path and an error logger.
 * start then creates the socket server and installs a process-wide cookie manager. getPort and
 * getUrl read the socket created by start, so start must run before them.
 */
package com.lorsato.miraapp.http;

import android.content.Context;
import android.util.Log;

import socket.HttpSocketServer;

import callback.ErrorCallback;

import httpserver.HttpRouter;
import httpserver.HttpRequest;
import httpserver.HttpResponse;
import httpserver.RequestCallback;

import net.jalvovia.ResponseHeaders;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public class HttpServer {
    protected Context context;
    /**
     * Requested port, handed to createServer; getPort reports the socket's actual local port
     * instead.
     */
    protected int port;
    protected String path;
    protected HttpRouter router;
    protected boolean started = false;
    protected HttpSocketServer server;

    public HttpServer(Context context) {
        this(context, 0, null);
    }

    public int getPort() {
        return this.server.getLocalPort();
    }

    public String getUrl() {
        try {
            URL url = new URL("http", "localhost", getPort(), path != null ? path : "/");
            return url.toString();
        } catch(MalformedURLException e) {
            Log.e("HttpServer", e.getLocalizedMessage());
            return null;
        }
    }

    public void start() {
        // The started flag turns repeat calls into no-ops, so only one socket server exists at a
        // time.
        if(!this.started) {
            this.started = true;
            this.server = this.router.createServer(this.port);

            // Passing null as the store makes CookieManager use its default in-memory store. The
            // policy accepts cookies when the URI or host is missing and rejects any host whose
            // name contains the listed domain.
            CookieManager cookieManager = new CookieManager(null, new CookiePolicy() {
                @Override
                public boolean shouldAccept(URI uri, HttpCookie cookie) {
                    if(uri == null || uri.getHost() == null) {
                        return true;
                    } else{
                        return uri.getHost().indexOf("dailymotion.com") < 0;
                    }
                }
            });
        
            // This becomes the default for the whole process, so it affects every connection that
            // uses CookieHandler, not only this server.
            CookieHandler.setDefault(cookieManager);

            Log.d("HttpServer", "start service at " + getUrl());
        }
    }

    /** Stops listening; a later start listens again. */
    public void stop() {
        // Guarded by the flag, so calling stop before start, or calling it twice, does nothing.
        if(this.started) {
            this.started = false;
            this.server.stop();
        }
    }

    public HttpServer(Context context, int port, String path) {
        this.context = context;
        this.port = port;
        this.path = path;

        this.router = new HttpRouter() {
            @Override
            protected boolean onRequest(HttpRequest request, HttpResponse response) {
                Log.d("HttpServer", "onRequest:" + request.getMethod() + " " + request.getPath());
                return false;
            }
        };

        // Answers preflight requests on the server's path with an empty body. It allows any origin
        // and the listed methods and headers, so pages from other origins may send GET and POST
        // here.
        this.router.addHandler("OPTIONS", path, new RequestCallback() {
            @Override
            public void handle(HttpRequest request, HttpResponse response) {
                ResponseHeaders headers = response.getHeaders();
                headers.set("Access-Control-Allow-Origin", "*");
                headers.set("Access-Control-Allow-Methods", "GET, POST, PUT, OPTIONS, HEAD");
                headers.set("Access-Control-Allow-Headers", "X-Requested-With, accept, content-type");
                response.end();
            }
        });

        this.router.setErrorCallback(new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                Log.e("HttpServer", "httpServer error:", e);
            }
        });
    }
}
