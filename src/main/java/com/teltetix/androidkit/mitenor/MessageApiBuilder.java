/*
 * Collects the settings for a MessageApi and hands itself to the device, which picks the
 * implementation; a PigeonDeviceInfo, for example, builds a WireMessageApi that reads the listener
 * from here.
 */
package com.teltetix.androidkit.mitenor;

public class MessageApiBuilder extends ApiBuilder {
    private MessageApi.MessageListener messageListener;

    public MessageApiBuilder(MiteNorSdk sdk, DeviceInfo device) {
        super(sdk, device);
    }

    /**
     * Returns this builder rather than the base type, so a chain can continue with
     * setMessageListener.
     */
    public MessageApiBuilder setConnectionManager(MessageApi.ConnectionManager connectionManager) {
        super.setConnectionManager(connectionManager);
        return this;
    }

    public MessageApiBuilder setMessageListener(MessageApi.MessageListener listener) {
        this.messageListener = listener;
        return this;
    }

    public MessageApi.MessageListener getMessageListener() {
        return messageListener;
    }

    @Override
    public MessageApi build() {
        return getDevice().createMessageApi(this);
    }
}
