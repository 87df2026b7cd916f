package net.jalvovia;

import body.ResponseBody;

/**
 * No-op defaults for every listener callback, so subclasses override only the ones they need. No
 * body handler and no filtering by default.
 */
public abstract class DefaultEventHandler implements EventListener {
    @Override
    public void onCompletion(Completion completion) {}
    @Override
    public ResponseBody handleBody(PeerInfo peer) {return null;}
    @Override
    public void onHeaders(EventListener.Headers headers) {}
    @Override
    public void onProgress(EventListener.Progress progress) {}
    @Override
    public boolean shouldFilter(EventListener.Filter filter) {return false;}
    @Override
    public void onResult(EventListener.Result result) {};

    @Override
    public void onFailure(Failure e) {}
}
