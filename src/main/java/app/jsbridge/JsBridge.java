package app.jsbridge;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The bridge between the app and the scripts of its web pages (the page half is the core script).
 * A page calls the app through the JavaScript interface AppBridge: send(message), message being
 * the JSON text {handlerName, data, callbackId}, or {responseId, responseData} to answer a call of
 * the app. The app answers and calls the page through appBridge._handleMessage(message). Each
 * attached web view keeps its own handlers; registerHandler adds to the one attached last.
 */
public class JsBridge {
    public static final String INTERFACE_NAME = "AppBridge";
    private static final String TAG = "JsBridge";
    private static JsBridge instance;
    private Page current;
    private int nextCallbackId;

    public static synchronized JsBridge getInstance() {
        if (instance == null) {
            instance = new JsBridge();
        }
        return instance;
    }

    public void attach(Activity activity, WebView webView) {
        current = new Page(activity, webView);
        webView.addJavascriptInterface(current, INTERFACE_NAME);
    }

    public void registerHandler(String name, JsBridgeMessages.Handler handler) {
        current.handlers.put(name, handler);
    }

    /** Calls a handler of the page whose message is being handled (else of the last attached). */
    public void callHandler(String name, String data, JsBridgeMessages.Handler responseHandler) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", name);
            message.put("data", data);
            if (responseHandler != null) {
                String id = "app_" + (++nextCallbackId);
                current.responseHandlers.put(id, responseHandler);
                message.put("callbackId", id);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        current.dispatch(message);
    }

    private class Page {
        final Activity activity;
        final WebView webView;
        final Map<String, JsBridgeMessages.Handler> handlers = new HashMap<>();
        final Map<String, JsBridgeMessages.Handler> responseHandlers = new HashMap<>();

        Page(Activity activity, WebView webView) {
            this.activity = activity;
            this.webView = webView;
        }

        /** Called by the page's script, on a thread of the web view: handled on the UI thread. */
        @JavascriptInterface
        public void send(final String message) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    receive(message);
                }
            });
        }

        void receive(String message) {
            current = this;
            try {
                JSONObject json = new JSONObject(message);
                if (json.has("responseId")) {
                    JsBridgeMessages.Handler handler = responseHandlers.remove(json.getString("responseId"));
                    if (handler != null) {
                        handler.handle(json.optString("responseData", null), new Reply(this, null));
                    }
                    return;
                }
                Reply reply = new Reply(this, json.optString("callbackId", null));
                JsBridgeMessages.Handler handler = handlers.get(json.optString("handlerName"));
                if (handler == null) {
                    reply.respondEmpty();
                } else {
                    handler.handle(json.optString("data", null), reply);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Bad message from the page: " + message);
            }
        }

        void dispatch(JSONObject message) {
            webView.evaluateJavascript("appBridge._handleMessage(" + message + ")", null);
        }
    }

    /** Answers one call of the page; an answer to an answer (no callback id) goes nowhere. */
    private static class Reply implements JsBridgeMessages.Responder {
        private final Page page;
        private final String callbackId;

        Reply(Page page, String callbackId) {
            this.page = page;
            this.callbackId = callbackId;
        }

        @Override
        public void respondEmpty() {
            send(JSONObject.NULL);
        }

        @Override
        public void respondMap(Map<String, String> values) {
            send(new JSONObject(values));
        }

        @Override
        public void respond(String value) {
            send(value);
        }

        @Override
        public void respondJson(JSONObject value) {
            send(value);
        }

        private void send(Object value) {
            if (callbackId == null) {
                return;
            }
            JSONObject message = new JSONObject();
            try {
                message.put("responseId", callbackId);
                message.put("responseData", value);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
            page.dispatch(message);
        }
    }
}
