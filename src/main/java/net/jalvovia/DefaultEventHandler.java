/*
 * Base middleware whose callbacks all do nothing, so a subclass overrides only what it needs.
 */
package net.jalvovia;

import com.koushikdutta.async.future.Cancellable;
import com.koushikdutta.async.http.AsyncHttpClientMiddleware;

public abstract class DefaultEventHandler implements AsyncHttpClientMiddleware {
    @Override
    public void onRequest(OnRequestData data) {}
    @Override
    public Cancellable getSocket(GetSocketData data) {return null;}
    @Override
    public void onHeadersReceived(OnHeadersReceivedDataOnRequestSentData data) {}
    @Override
    public void onRequestSent(OnRequestSentData data) {}
    @Override
    public boolean exchangeHeaders(OnExchangeHeaderData data) {return false;}
    @Override
    public void onBodyDecoder(OnBodyDataOnRequestSentData data) {};

    @Override
    public void onResponseComplete(OnResponseCompleteDataOnRequestSentData data) {}
}
