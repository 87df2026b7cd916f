/*
 * Sends screen content and display control to the receiver and forwards the receiver's display
 * events to a DisplayListener. Control calls send an op with no fields. Frame calls attach the
 * image bytes as a payload, so the link writes a "len" field ahead of them. Incoming ops are
 * matched by name, and all of them are ignored when no listener was given.
 */
package com.teltetix.androidkit.mitenor.wire;

import android.graphics.YuvImage;

import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.DisplayApiBuilder;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Screen data to the receiver: "display.start", "display.stop", "display.resend", and frames
 * with their bytes as payload ("display.h264" with width/height, "display.jpeg" with timestamp,
 * "display.yuv" with width/height/format/timestamp). The receiver may send "display.position"
 * (position, duration), "display.disconnect", "display.startRequest" (images, interval),
 * "display.stopRequest" and "display.role" (role: HOST or GUEST).
 */
public class WireDisplayApi extends WireApi implements DisplayApi {
    private final DisplayListener listener;

    public WireDisplayApi(DisplayApiBuilder builder) {
        super(builder, "display");
        this.listener = builder.getDisplayListener();
    }

    @Override
    public void startDisplaying() {
        send("display.start");
    }

    @Override
    public void stopDisplaying() {
        send("display.stop");
    }

    @Override
    public void resendLastImage() {
        send("display.resend");
    }

    @Override
    public void sendJpegEncodedScreenData(InputStream image, long timestamp) {
        // Reads the whole stream into memory first, because the payload length must be known
        // before the JSON line is written.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Loops until read returns 0 or -1. The stream is never closed here, so closing it
            // stays with the caller.
            while ((n = image.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            sendWithPayload(bytes.toByteArray(), "display.jpeg", "timestamp", timestamp);
        } catch (IOException e) {
            // After a read error nothing is sent, and the caller gets no signal beyond the printed
            // trace.
            e.printStackTrace();
        }
    }

    @Override
    public void sendH264EncodedScreenData(byte[] data, int width, int height) {
        sendWithPayload(data, "display.h264", "width", width, "height", height);
    }

    @Override
    public void sendYuvScreenData(YuvImage yuvImage, int timestamp) {
        // Sends the raw YUV bytes together with the fields needed to read them back; format is the
        // YuvImage's own format constant.
        sendWithPayload(yuvImage.getYuvData(), "display.yuv", "width", yuvImage.getWidth(),
                "height", yuvImage.getHeight(), "format", yuvImage.getYuvFormat(), "timestamp", timestamp);
    }

    @Override
    protected void onMessage(String op, JSONObject message, byte[] payload) {
        if (listener == null) {
            return;
        }
        switch (op) {
            case "display.position":
                listener.positionDidChange(this, message.optInt("position"), message.optInt("duration"));
                break;
            case "display.disconnect":
                listener.remoteRequestToDisconnect(this);
                break;
            case "display.startRequest":
                listener.remoteRequestToStartDisplaying(this, message.optInt("images"), message.optInt("interval"));
                break;
            case "display.stopRequest":
                listener.remoteRequestToStopDisplaying(this);
                break;
            case "display.role":
                // A message without a "role" field is treated as HOST.
                listener.roleDidChange(this, Role.valueOf(message.optString("role", Role.HOST.name())));
                break;
            default:
                break;
        }
    }
}
