/*
 * A WebView that tells a WebPageFragment whether the current touch gesture has reached a scroll
 * edge. The flag is cleared on each ACTION_DOWN and set when an overscroll is clamped on either
 * axis.
 */
package com.lorsato.miraapp.view.horizontalviewpagerwebview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import fragment.WebPageFragment;

public class CustomWebView extends WebView {
    /**
     * Package-private and optional; when it is null, edge reporting is skipped.
     */
    WebPageFragment listener;

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }



    public void setFragment(WebPageFragment listener){
        this.listener = listener;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // The flag is set only when the scroll was clamped at an edge on either axis.
        if(listener != null && (clampedX || clampedY)) {
            listener.setOverScrolled(true);
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // super runs first, so the WebView still processes every event. Its result is ignored and
        // true is always returned, which keeps the gesture's later events with this view.
        super.onTouchEvent(e);
        int action = e.getAction();
        switch(action){
            case MotionEvent.ACTION_DOWN:
                if(listener != null)
                    listener.setOverScrolled(false);
                break;
        }
        return true;
    }
}
