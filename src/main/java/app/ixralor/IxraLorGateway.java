/*
 * Keeps a JSON-RPC 2.0 session with one networked device over a MessageApi connection, with a
 * single live gateway at a time managed through create(). Incoming messages that start with
 * "JSONRPC" have their version field stripped and are parsed. Each is matched to an outstanding
 * request by id, or else to a method name, and handed to a handler. Handlers update the device
 * capability, acknowledge device requests, or call the StreamListener and OtaConfigListener
 * callbacks. Outgoing requests take ids from nextRequestId and are recorded in pendingRequests so
 * their replies can be matched. A looper thread sends heartbeats while the device answers
 * reachability probes, and a partial wake lock is held from construction until release().
 */
package app.ixralor;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.teltetix.androidkit.mitenor.Api;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.MiteNorSdk;
import com.teltetix.androidkit.mitenor.MessageApi;
import com.teltetix.androidkit.mitenor.MessageApiBuilder;

import app.util.DeviceIdentifier;
import app.util.Logger;
import app.util.StringUtils;

import g2.CryptoUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IxraLorGateway {
    private static final String TAG = "IxraLorGateway";
    private static String jsonRpcVersion = "2.0";
    private static String sessionId = "";
    /**
     * Set by create() and returned by getInstance(). create() releases the previous instance
     * first, so only the newest gateway keeps a connection, a looper thread and a wake lock.
     */
    private static IxraLorGateway sInstance = null;

    public interface StreamListener {
        void onResult(String result);

        void onDisconnected(int reason, String message);
    }

    public interface OtaConfigListener {
        void onOtaConfig(String config);
    }

    /**
     * Static, so every instance shares it. sendHeartbeat returns early without rescheduling once
     * release() has set it to null.
     */
    private static DeviceInfo device = null;
    /**
     * Channel used for get_service, heartbeats and acknowledgements; the other requests go through
     * sendJsonRpc without a channel.
     */
    private int channelId = 6;
    private String statusText = "";

    /**
     * The RPC kinds handleMessage can dispatch. registerRpcMethods maps wire method names to them,
     * and pendingRequests maps request ids to them.
     */
    private enum RpcMethod {
        RPC_METHOD_ASSIGN_ROLE,
        RPC_METHOD_GET_DEVICE_DESCROPTION,
        RPC_METHOD_SET_DEVICE_DESCROPTION,
        RPC_METHOD_GET_SERVICE,
        RPC_METHOD_DISCONNECT,
        RPC_METHOD_ASK_REQUEST_STREAM,
        RPC_METHOD_CANCEL_REQUEST_STREAM,
        RPC_METHOD_ANSWER_REQUEST_STREAM,
        RPC_METHOD_REQUEST_STREAM,
        RPC_METHOD_REQUEST_STREAM_FULLSCREEN,
        RPC_METHOD_ASK_REQUEST_STREAM_FULLSCREEN,
        RPC_METHOD_ANSWER_REQUEST_STREAM_FULLSCREEN,
        RPC_METHOD_DISCONNECT_ALL,
        RPC_METHOD_WAIT_REQUEST_STREAM,
        RPC_METHOD_INCREASE_AUDIO_DELAY,
        RPC_METHOD_DECREASE_AUDIO_DELAY,
        RPC_METHOD_GET_OTA_CONFIG,
        RPC_METHOD_SET_OTA_READY
    }

    /**
     * Overwritten by extractPayload from each incoming message's version field, and reset to 2 by
     * release().
     */
    private static int remoteVersion = 2;

    private HeartbeatTask heartbeatTask = new HeartbeatTask();
    /**
     * Guarded by synchronizing on the list itself in addListener, removeListener and both places
     * that send disconnect notifications.
     */
    private List listeners = new ArrayList<StreamListener>();
    /**
     * Maps the id of each request this side sent to its RpcMethod. findRequestMethod removes an
     * entry when it matches a reply.
     */
    private HashMap pendingRequests = null;
    private HashMap rpcMethods = null;
    /**
     * Incremented only after a request has been built and handed off for sending, so a
     * JSONException while building leaves the id for the next request.
     */
    private int nextRequestId = 0;
    private String role = "";
    private MessageApi messageApi = null;
    private LooperThread looperThread;
    private StreamListener streamListener = null;
    private StreamListener fullScreenStreamListener = null;
    private OtaConfigListener otaListener = null;
    private Context context = null;
    private PowerManager.WakeLock wakeLock;

    /**
     * Order matters. The method table is registered before connect() so the first incoming message
     * can be mapped. Starting the looper thread schedules the first heartbeat one second later.
     */
    private IxraLorGateway(DeviceInfo device, Context context) {
        pendingRequests = new HashMap<Integer, RpcMethod>();

        this.context = context;
        IxraLorGateway.device = device;
        registerRpcMethods();

        messageApi = buildMessageApi(device, context);
        if (messageApi != null) {
            messageApi.connect();
        }

        if (looperThread == null) {
            looperThread = new LooperThread();
            looperThread.start();
        }
        acquireWakeLock(context);
    }

    /**
     * findRequestMethod uses this table only for messages whose id is not pending, such as
     * requests sent by the device. A name missing here makes handleMessage ignore the message.
     */
    private void registerRpcMethods() {
        rpcMethods = new HashMap<String, RpcMethod>();
        rpcMethods.put("common.assign_role", RpcMethod.RPC_METHOD_ASSIGN_ROLE);
        rpcMethods.put("common.get_device_description", RpcMethod.RPC_METHOD_GET_DEVICE_DESCROPTION);
        rpcMethods.put("common.set_device_description", RpcMethod.RPC_METHOD_SET_DEVICE_DESCROPTION);
        rpcMethods.put("common.get_service", RpcMethod.RPC_METHOD_GET_SERVICE);
        rpcMethods.put("common.disconnect", RpcMethod.RPC_METHOD_DISCONNECT);
        rpcMethods.put("common.ask_request_stream", RpcMethod.RPC_METHOD_ASK_REQUEST_STREAM);
        rpcMethods.put("common.cancel_request_stream", RpcMethod.RPC_METHOD_CANCEL_REQUEST_STREAM);
        rpcMethods.put("common.answer_request_stream", RpcMethod.RPC_METHOD_ANSWER_REQUEST_STREAM);
        rpcMethods.put("common.request_stream", RpcMethod.RPC_METHOD_REQUEST_STREAM);
        rpcMethods.put("common.request_stream_fullscreen", RpcMethod.RPC_METHOD_REQUEST_STREAM_FULLSCREEN);
        rpcMethods.put("common.ask_request_stream_fullscreen", RpcMethod.RPC_METHOD_ASK_REQUEST_STREAM_FULLSCREEN);
        rpcMethods.put("common.answer_request_stream_fullscreen", RpcMethod.RPC_METHOD_ANSWER_REQUEST_STREAM_FULLSCREEN);
        rpcMethods.put("common.disconnect_all", RpcMethod.RPC_METHOD_DISCONNECT_ALL);
        rpcMethods.put("common.waiting_request_stream", RpcMethod.RPC_METHOD_WAIT_REQUEST_STREAM);
        rpcMethods.put("common.audio_delay_up", RpcMethod.RPC_METHOD_INCREASE_AUDIO_DELAY);
        rpcMethods.put("common.audio_delay_down", RpcMethod.RPC_METHOD_DECREASE_AUDIO_DELAY);
        rpcMethods.put("common.get_ota_config", RpcMethod.RPC_METHOD_GET_OTA_CONFIG);
    }

    /**
     * Splits a message of the form prefix:version:payload. Example: JSONRPC:2:{"a":"b:c"} splits
     * into five parts. Part 1 sets remoteVersion to 2, and parts 2 to 4 are rejoined with ':' into
     * {"a":"b:c"}, so colons inside the payload survive. Fewer than three parts returns null and
     * leaves remoteVersion unchanged. A non-numeric version throws NumberFormatException.
     */
    private static String extractPayload(String input) {
        String result = null;
        String[] versionAndPayload = input.split(":");
        if (versionAndPayload.length >= 3) {
            String versionPart = versionAndPayload[1];
            remoteVersion = Integer.valueOf(versionPart);

            String payloadPart = StringUtils.join(Arrays.asList(Arrays.copyOfRange(versionAndPayload, 2, versionAndPayload.length)), ":");
            result = payloadPart;
        }
        return result;
    }

    /**
     * Called from both connection callbacks. After a failed or dropped connection, messageApi is
     * null and later sends return without doing anything.
     */
    private void disconnectMessageApi() {
        if (messageApi != null) {
            messageApi.disconnect();
            messageApi = null;
        }
    }

    private class HeartbeatTask implements Runnable {
        @Override
        public void run() {
            sendHeartbeat();
        }
    }

    /**
     * Owns the Handler the heartbeat runs on, keeping the blocking reachability probe off the
     * caller's thread. The Handler is created inside run(), so getHandler() waits for it while the
     * thread is alive.
     */
    private class LooperThread extends Thread {
        private Looper looper;
        private Handler handler;

        @Override
        public void run() {
            Looper.prepare();
            looper = Looper.myLooper();
            handler = new Handler();
            // The handler has just been set, so this call returns at once, and the first heartbeat
            // runs one second after the thread starts.
            IxraLorGateway.this.getHandler().postDelayed(heartbeatTask, 1000); // start heartbeat for keeping alive
            synchronized (this) {
                // Wakes any caller blocked in getHandler() waiting for the handler to exist.
                notifyAll();
            }
            // Processes posted tasks until quitLooper() makes it return, which ends the thread.
            Looper.loop();
        }

        protected synchronized Handler getHandler() {
            // Also stops waiting if the thread has died, and then returns null. An interrupt is
            // printed and the wait resumes.
            while (handler == null && isAlive()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return handler;
        }

        public void quitLooper() {
            // looper is null until run() has prepared it, so quitting earlier does nothing.
            if (looper != null)
                looper.quit();
        }
    }

    /**
     * After the first call wakeLock is null, so a second call does nothing.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }

    /**
     * Sent without a channel. The reply is routed by its id to handleGetOtaConfig.
     */
    private void sendGetOtaConfig() {
        Logger.logVerbose(TAG, "sendGetOTAConfig");
        JSONObject json = new JSONObject();
        try {
            json.put("jsonrpc", jsonRpcVersion);
            json.put("method", "common.get_ota_config");
            json.put("id", nextRequestId);
            pendingRequests.put(new Integer(nextRequestId), RpcMethod.RPC_METHOD_GET_OTA_CONFIG);
            sendJsonRpc(json);
            nextRequestId++;
        } catch (JSONException e) {
            Logger.logError(TAG, "" + e);
        }
    }

    /**
     * Carries the role stored by handleAssignRole, so it has to run after that assignment. The
     * country comes from the default locale.
     */
    private void sendGetService() {
        Logger.logVerbose(TAG, "sendGetService");
        JSONObject json = new JSONObject();
        try {
            json.put("jsonrpc", jsonRpcVersion);
            json.put("method", "common.get_service");

            JSONObject param = new JSONObject();

            param.put("role", role);
            param.put("os", "android");
            param.put("country", Locale.getDefault().getCountry());
            param.put("language", Locale.getDefault());
            json.put("params", param);

            json.put("id", nextRequestId);
            pendingRequests.put(new Integer(nextRequestId), RpcMethod.RPC_METHOD_GET_SERVICE);
            sendJsonRpcOnChannel(channelId, json);
            nextRequestId++;
        } catch (JSONException e) {
            Logger.logError(TAG, "" + e);
        }
    }

    /**
     * Runs on the looper thread, where isReachable blocks for up to 15 seconds. Only a reachable
     * probe sends a heartbeat and reschedules the task one second later. An unreachable result
     * calls onDisconnected(1001, "SERVER UNREACHABLE") on each listener, and it, like an
     * IOException, ends the heartbeat cycle.
     */
    private void sendHeartbeat() {
        DeviceInfo device = IxraLorGateway.device;
        if (device == null) {
            Logger.logVerbose(TAG, "Device is not exist");
            return;
        }

        try {
            if (device.getIpAddress().isReachable(15000)) {
                Logger.logVerbose(TAG, "reacheable, sentHeartbeat");
                JSONObject json = new JSONObject();
                json.put("jsonrpc", jsonRpcVersion);
                // No id is set, so under JSON-RPC 2.0 this is a notification and no reply is
                // tracked.
                json.put("method", "heartbeat");
                sendJsonRpcOnChannel(channelId, json);
                if (getHandler() != null) {
                    getHandler().postDelayed(heartbeatTask, 1000); // start heartbeat for keeping alive
                }
            } else {
                Logger.logVerbose(TAG, "SERVER UNREACHABLE");
                // connection is dead
                String reason = "SERVER UNREACHABLE";
                int messageId = 1001;
                synchronized (listeners) {
                    for (Object listener : listeners) {
                        StreamListener streamListener = (StreamListener) listener;
                        streamListener.onDisconnected(messageId, reason);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logError(TAG, "" + e.toString());
        } catch (JSONException je) {
            je.printStackTrace();
            Logger.logError(TAG, "" + je.toString());
        }
    }

    private void sendJsonRpcOnChannel(int channelId, JSONObject json) {
        // Read once: the connection callbacks may clear the field meanwhile.
        MessageApi messageApi = this.messageApi;
        if (messageApi == null || json == null) {
            return;
        }

        String jsonString = json.toString();
        messageApi.sendJSONRPC(channelId, jsonString);
    }

    private void sendJsonRpc(JSONObject json) {
        // Reads the field once, for the same reason as sendJsonRpcOnChannel.
        MessageApi messageApi = this.messageApi;
        if (messageApi == null || json == null) {
            return;
        }

        String jsonString = json.toString();
        messageApi.sendJSONRPC(jsonString);
    }

    /**
     * When both result and result.capability are objects, copies the capability into the static
     * device as a JSON string. A reply lacking either leaves the capability unchanged.
     */
    private void updateCapability(JSONObject result) {
        JSONObject jsonResult = result.optJSONObject("result");
        if (jsonResult != null) {
            JSONObject jsonCapability = jsonResult.optJSONObject("capability");
            if (jsonCapability != null) {
                device.setCapability(jsonCapability.toString());
            }
        }
    }

    /**
     * Each call replaces the singleton. The old gateway is released first, which disconnects it,
     * stops its heartbeat and frees its wake lock, and only then does the new one connect.
     */
    public static IxraLorGateway create(DeviceInfo device, Context context) {
        if (sInstance != null) {
            sInstance.release();
        }
        sInstance = new IxraLorGateway(device, context);
        return sInstance;
    }

    private MessageApi buildMessageApi(DeviceInfo device, Context context) {

        // Both connection callbacks only clear messageApi; the stream listeners are not told.
        return new MessageApiBuilder(MiteNorSdk.getSharedSdk(), device)
                .setConnectionManager(new MessageApi.ConnectionManager() {
                    @Override
                    public void onConnectionFailed(Api jsonRpcApi, Exception e) {
                        disconnectMessageApi();
                    }

                    @Override
                    public void onDisconnect(MessageApi jsonRpcApi) {
                        disconnectMessageApi();
                    }
                }).
                        setMessageListener(new MessageApi.MessageListener() {
                            @Override
                            public void onReceiveMessage(MessageApi jsonRpcApi, String message) {
                                // Only messages that start with JSONRPC are handled, and others
                                // are ignored without a log. A payload that fails to parse is
                                // logged.
                                if (message.startsWith("JSONRPC")) {
                                    String rawMessage = extractPayload(message);
                                    try {
                                        JSONObject result = new JSONObject(rawMessage);
                                        handleMessage(result);
                                    } catch (JSONException e) {
                                        Logger.logError(TAG, "" + e.toString());
                                    }
                                }
                            }
                        }).build();
    }

    /**
     * A partial wake lock keeps the CPU running while the screen is off. Acquired without a
     * timeout, it is held until release() calls releaseWakeLock.
     */
    private void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "IxraLorGateway");
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
    }

    public static IxraLorGateway getInstance() {
        return sInstance;
    }

    /**
     * The id lookup comes first, so a message whose id matches a pending request is treated as
     * that request's reply whatever its method. A message with no id, or with an id that is not
     * pending, is mapped by its method name. Example: a reply with id 3 after sendGetOtaConfig
     * used id 3 yields RPC_METHOD_GET_OTA_CONFIG and removes entry 3.
     */
    private RpcMethod findRequestMethod(JSONObject result) {
        int messageId = 0;
        try {
            messageId = result.getInt("id");
            if (pendingRequests.containsKey(new Integer(messageId))) {
                RpcMethod method = (RpcMethod) pendingRequests.remove(new Integer(messageId));
                return method;
            }
        } catch (JSONException e) {
            Logger.logError(TAG, "" + e.toString());
        }
        try {
            String method = result.getString("method");
            if (method != null) {
                RpcMethod m = (RpcMethod) rpcMethods.get(method);
                return m;
            }
        } catch (JSONException e) {
            Logger.logError(TAG, "" + e.toString());
        }

        return null;
    }

    /**
     * Acts only on a request from the device: the stream URL is read from params.result,
     * acknowledged with result 0 under the request's own id, then passed to the listener. A
     * response with this method is ignored.
     */
    private void handleAnswerRequestStream(JSONObject result, boolean isRequest) {
        Logger.logVerbose(TAG, "handleAnswerRequesStream, got json content =" + result.toString());
        if (isRequest) {
            try {
                JSONObject paramObject = result.getJSONObject("params");
                String url = paramObject.getString("result");

                // Send response
                JSONObject json = new JSONObject();
                json.put("jsonrpc", jsonRpcVersion);
                json.put("result", 0);
                json.put("id", result.opt("id"));
                sendJsonRpcOnChannel(channelId, json);

                if (streamListener != null) {
                    streamListener.onResult(url);
                }
            } catch (JSONException e) {
                Logger.logError(TAG, "" + e.toString());
            }
        }
    }

    /**
     * Same flow as handleAnswerRequestStream, but the URL goes to fullScreenStreamListener.
     */
    private void handleAnswerRequestStreamFullScreen(JSONObject result, boolean isRequest) {
        Logger.logVerbose(TAG, "handleAnswerRequesStreamFullScreen, got json content =" + result.toString());
        if (isRequest) {
            try {
                JSONObject paramObject = result.getJSONObject("params");
                String url = paramObject.getString("result");

                // Send response
                JSONObject json = new JSONObject();
                json.put("jsonrpc", jsonRpcVersion);
                json.put("result", 0);
                json.put("id", result.opt("id"));
                sendJsonRpcOnChannel(channelId, json);

                if (fullScreenStreamListener != null) {
                    fullScreenStreamListener.onResult(url);
                }
            } catch (JSONException e) {
                Logger.logError(TAG, "" + e.toString());
            }
        }
    }

    /**
     * The role has to be stored before sendGetService, which puts it into the get_service params.
     * The acknowledgement with result 0 goes out first, under the device's id. A missing
     * params.role or id stops the whole sequence with only a log entry.
     */
    private void handleAssignRole(JSONObject result) {
        Logger.logVerbose(TAG, "handleAssignRole, got json content =" + result.toString());
        try {
            JSONObject paramObject = result.getJSONObject("params");
            role = paramObject.getString("role");
            SettingsHolder.setValue(role);

            int messageId = result.getInt("id");

            // Send response
            JSONObject json = new JSONObject();
            json.put("jsonrpc", jsonRpcVersion);
            json.put("result", 0);
            json.put("id", messageId);
            sendJsonRpcOnChannel(channelId, json);

            sendGetService();

        } catch (JSONException e) {
            Logger.logError(TAG, "" + e.toString());
        }
    }

    /**
     * Passes params.reason and params.message to each registered listener. If either is missing,
     * no listener is notified.
     */
    private void handleDisconnect(JSONObject result) {
        Logger.logVerbose(TAG, "handleDisconnect, got json content =" + result.toString());

        try {
            JSONObject param = result.getJSONObject("params");
            int errNo = param.getInt("reason");
            String msg = param.getString("message");

            // Notify the listeners
            synchronized (listeners) {
                for (Object listener : listeners) {
                    StreamListener streamListener = (StreamListener) listener;
                    streamListener.onDisconnected(errNo, msg);
                }
            }

        } catch (JSONException e) {
            Logger.logError(TAG, "" + e.toString());
        }
    }

    /**
     * Only logs the message; no listener is told.
     */
    private void handleDisconnectAll(JSONObject result) {
        Logger.logVerbose(TAG, "handleDisconnect, got json content =" + result.toString());
    }

    private void handleGetDeviceDescriptionResponse(JSONObject result) {
        Logger.logVerbose(TAG, "handleGetDeviceDescriptionResponse, got json content =" + result.toString());
        updateCapability(result);
    }

    /**
     * Expects result.content. That object is handed to otaListener as a JSON string, and a reply
     * without it is only logged.
     */
    private void handleGetOtaConfig(JSONObject result) {
        Logger.logVerbose(TAG, "handleGetOTAConfig, got json content =" + result.toString());
        try {
            JSONObject res = result.getJSONObject("result");
            JSONObject content = res.getJSONObject("content");
            if (otaListener != null) {
                otaListener.onOtaConfig(content.toString());
            }

        } catch (JSONException e) {
            Logger.logError(TAG, "" + e.toString());
        }
    }

    private void handleMessage(JSONObject result) {
        // Defaults to request when the id is missing, as with a notification. This check must come
        // before findRequestMethod, because that call removes the matching entry and a later check
        // would then always answer request.
        boolean isRequest = true;
        try {
            int messageId = result.getInt("id");
            isRequest = !pendingRequests.containsKey(new Integer(messageId));
        } catch (JSONException e) {
            Logger.logError(TAG, "" + e.toString());
        }
        RpcMethod method = findRequestMethod(result);
        // Unknown method names, and messages with neither a pending id nor a method, end here
        // without any answer.
        if (method == null) {
            return;
        }
        switch (method) {
            case RPC_METHOD_ASSIGN_ROLE:
                handleAssignRole(result);
                break;
            case RPC_METHOD_DISCONNECT:
                handleDisconnect(result);
                break;
            case RPC_METHOD_DISCONNECT_ALL:
                handleDisconnectAll(result);
                break;
            case RPC_METHOD_GET_DEVICE_DESCROPTION:
                handleGetDeviceDescriptionResponse(result);
                break;
            case RPC_METHOD_SET_DEVICE_DESCROPTION:
                handleSetDeviceDescriptionResponse(result);
                break;
            case RPC_METHOD_REQUEST_STREAM:
                handleRequestStreamResponse(result);
                break;
            case RPC_METHOD_REQUEST_STREAM_FULLSCREEN:
                handleRequestStreamResponseFullScreen(result);
                break;
            case RPC_METHOD_ANSWER_REQUEST_STREAM:
                handleAnswerRequestStream(result, isRequest);
                break;
            case RPC_METHOD_ANSWER_REQUEST_STREAM_FULLSCREEN:
                handleAnswerRequestStreamFullScreen(result, isRequest);
                break;
            case RPC_METHOD_GET_OTA_CONFIG:
                handleGetOtaConfig(result);
                break;
            // Reached by mapped methods that have no handler here, such as get_service, the ask,
            // cancel and wait stream requests and the audio delay changes. They are logged and
            // ignored.
            default:
                Logger.logWarning(TAG, "I don't care");
                break;
        }
    }

    /**
     * Reads result.result from the reply to a request_stream call and passes it to streamListener,
     * if one is set.
     */
    private void handleRequestStreamResponse(JSONObject result) {
        Logger.logVerbose(TAG, "handleRequestStreamResponse, got json content =" + result.toString());
        try {
            JSONObject jsonResult = result.getJSONObject("result");
            String requestStreamResult = jsonResult.getString("result");

            if (streamListener != null) {
                streamListener.onResult(requestStreamResult);
            }
        } catch (JSONException e) {
            Logger.logError(TAG, "" + e.toString());
        }
    }

    private void handleRequestStreamResponseFullScreen(JSONObject result) {
        Logger.logVerbose(TAG, "handleRequestStreamResponseFullScreen, got json content =" + result.toString());
        try {
            JSONObject jsonResult = result.getJSONObject("result");
            String requestStreamResult = jsonResult.getString("result");

            if (fullScreenStreamListener != null) {
                fullScreenStreamListener.onResult(requestStreamResult);
            }
        } catch (JSONException e) {
            Logger.logError(TAG, "" + e.toString());
        }
    }

    private void handleSetDeviceDescriptionResponse(JSONObject result) {
        Logger.logVerbose(TAG, "handleSetDeviceDescriptionResponse, got json content =" + result.toString());
        updateCapability(result);
    }

    /**
     * Sends the capability (audio encoders and host_control version), the hostname from
     * Build.MODEL, the app version, a unique identifier and tx_info. The reply is routed by id to
     * handleSetDeviceDescriptionResponse, which copies the echoed capability into the device.
     */
    public void sendSetDeviceDescription() {
        Logger.logVerbose(TAG, "sendSetDeviceDescription");
        JSONObject json = new JSONObject();
        try {
            json.put("jsonrpc", jsonRpcVersion);
            json.put("method", "common.set_device_description");

            Map<String, Object> params = new HashMap<String, Object>();

            // Set capability
            Map<String, Object> capability = new HashMap<String, Object>();
            JSONArray audioEncoders = new JSONArray();
            audioEncoders.put("airplay_aac_eld");
            capability.put("audio_encoders", audioEncoders);

            //Set host control capability
            JSONObject ixraLor = new JSONObject();
            ixraLor.put("version", SettingsHolder.getVersion());
            capability.put("host_control", ixraLor);
            // Wrapping the map in a JSONObject makes the nested JSONArray and JSONObject serialize
            // as JSON values.
            params.put("capability", new JSONObject(capability));
            params.put("hostname", Build.MODEL);
            params.put("app_version", CryptoUtils.getVersionName(this.context));
            params.put("unique_identifier", DeviceIdentifier.getUniqueIdentifier(this.context));

            JSONObject tx_info = new JSONObject();
            tx_info.put("os", "android");
            tx_info.put("country", Locale.getDefault().getCountry());
            tx_info.put("language", Locale.getDefault().toString());

            params.put("tx_info", tx_info);
            json.put("params", new JSONObject(params));
            json.put("id", nextRequestId);

            pendingRequests.put(new Integer(nextRequestId), RpcMethod.RPC_METHOD_SET_DEVICE_DESCROPTION);
            sendJsonRpc(json);
            nextRequestId++;

        } catch (JSONException e) {
            Logger.logError(TAG, "" + e.toString());
        }
    }

    public void setOtaListener(OtaConfigListener listener) {
        this.otaListener = listener;
    }

    /**
     * Each call sends a new set_device_description under a new id.
     */
    public void resendDeviceDescription() {
        sendSetDeviceDescription();
    }

    /**
     * A duplicate registration is ignored, so each listener is notified once per event.
     */
    public void addListener(StreamListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(StreamListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * The connection is closed first so no more messages are handled. Then the pending heartbeat
     * is removed and the looper quit, with a wait of up to 3 seconds for the thread to end. Last,
     * the wake lock is freed and the static device, version and session state reset. From then on
     * getHandler() returns null.
     */
    public void release() {
        if (messageApi != null) {
            messageApi.disconnect();
            messageApi = null;
        }
        if (looperThread != null) {
            // getHandler() may block here until the looper thread has created its handler.
            getHandler().removeCallbacks(heartbeatTask);
            looperThread.quitLooper();
            try {
                looperThread.join(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            looperThread = null;
        }
        releaseWakeLock();
        heartbeatTask = null;

        device = null;
        remoteVersion = 2;
        sessionId = "";
    }

    /**
     * The result arrives later, through the OtaConfigListener set with setOtaListener.
     */
    public void requestOtaConfig() {
        sendGetOtaConfig();
    }

    /**
     * Null after release(); waits while the looper thread creates its handler.
     */
    protected Handler getHandler() {
        if (looperThread != null) {
            return looperThread.getHandler();
        }
        return null;
    }
}
