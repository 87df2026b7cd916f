package net.jalvovia;

import com.koushikdutta.async.future.Cancellable;
import com.koushikdutta.async.http.AsyncHttpClientMiddleware;

/**
 * No-op defaults for every listener callback, so subclasses override only the ones they need. No
 * body handler and no filtering by default.
 */
public abstract class DefaultEventHandler implements AsyncHttpClientMiddleware {
    @Override
    public void onRequest(OnRequestData completion) {}
    @Override
    public Cancellable getSocket(GetSocketData peer) {return null;}
    @Override
    public void onHeadersReceived(OnHeadersReceivedDataOnRequestSentData headers) {}
    @Override
    public void onRequestSent(OnRequestSentData progress) {}
    @Override
    public boolean exchangeHeaders(OnExchangeHeaderData filter) {return false;}
    @Override
    public void onBodyDecoder(OnBodyDataOnRequestSentData result) {};

    @Override
    public void onResponseComplete(OnResponseCompleteDataOnRequestSentData e) {}
}
