package com.lorsato.miraapp.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * FAB that can be dragged within its parent. A release close to the press point counts as a click.
 */
public class DragAbleFloatingActionButton extends FloatingActionButton implements View.OnTouchListener{
    private float touchStartX;
    private float touchStartY;
    private float offsetX;
    private float offsetY;

    public DragAbleFloatingActionButton(Context context) {
        super(context);
        initTouchListener();
    }

    public DragAbleFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchListener();
    }

    public DragAbleFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTouchListener();
    }

    private int getNavigationBarHeight(Context c) {
        Resources resources = c.getResources();

        int orientation = resources.getConfiguration().orientation;
        // The platform dimens are looked up by name, and 0 is returned when absent.
        int resourceId = orientation == Configuration.ORIENTATION_PORTRAIT
                ? resources.getIdentifier("navigation_bar_height", "dimen", "android")
                : resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");

        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    // initialize touch listener
    private void initTouchListener(){
        setOnTouchListener(this);
    }

    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            // get params
            touchStartX = motionEvent.getRawX();
            touchStartY = motionEvent.getRawY();

            // get offset of touch on widget
            offsetX = view.getX() - touchStartX;
            offsetY = view.getY() - touchStartY;
            return true;

        } else if (action == MotionEvent.ACTION_MOVE) {
            int viewWidth = view.getWidth();
            int viewHeight = view.getHeight();

            View viewParent = (View)view.getParent();
            int parentWidth = viewParent.getWidth();
            int parentHeight = viewParent.getHeight() - getNavigationBarHeight(getContext());

            // visible zone of screen will be
            // [0 - parentWidth]x[statusBarHeight - parentHeight]

            float newX = motionEvent.getRawX() + offsetX;
            // max is applied before min, so if the parent is narrower than the view, the min bound
            // wins and x can go negative.
            newX = Math.max(0, newX); // don't allow the FAB past the left hand side of the parent
            newX = Math.min(parentWidth - viewWidth, newX); // don't allow the FAB past the right hand side of the parent

            float newY = motionEvent.getRawY() + offsetY;
            newY = Math.max(getStatusBarHeight(), newY); // don't allow the FAB past the top of the parent
            newY = Math.min(parentHeight - viewHeight, newY); // don't allow the FAB past the bottom of the parent

            // A zero duration moves the view at once, frame by frame with the finger.
            view.animate()
                    .x(newX)
                    .y(newY)
                    .setDuration(0)
                    .start();

            return true;
        } else if (action == MotionEvent.ACTION_UP) {
            float x = motionEvent.getRawX();
            float y = motionEvent.getRawY();
            float dX = x - touchStartX;
            float dY = y - touchStartY;
            // Movement under 10 px on both axes counts as a tap. Larger moves are consumed as a
            // drag, so no click fires.
            if(Math.abs(dX) < 10 && Math.abs(dY) < 10){
                return performClick();
            }

            return true;
        } else {
            // Other actions, such as cancel, fall back to the button's normal touch handling.
            return super.onTouchEvent(motionEvent);
        }
    }
}
