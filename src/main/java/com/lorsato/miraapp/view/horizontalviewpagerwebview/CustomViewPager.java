/*
 * A ViewPager whose swipe paging can be switched off with setPagingEnabled. While paging is off,
 * the pager neither intercepts nor handles touches.
 */
package com.lorsato.miraapp.view.horizontalviewpagerwebview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // While paging is off, this reports that no child can scroll; otherwise it defers to
        // ViewPager.
        return pagingEnabled && super.canScroll(v, checkV, dx, x, y);
    }

    public Boolean getPagingStatus() {
        return pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // An IllegalArgumentException from ViewPager is printed, and the event is then not
        // intercepted.
        try {
            return pagingEnabled && super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while paging is off leaves the event unhandled by the pager.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

}
