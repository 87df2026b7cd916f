/*
 * Robolectric tests of two UI pieces on a bare Activity. The first checks that ExitDeviceDialog
 * passes each button press to its callback in the order pressed. The second checks that
 * DragAbleFloatingActionButton follows a drag without firing a click, while a short tap still
 * clicks. Touches go through dispatchTouchEvent, so the button's own touch handling decides
 * between a drag and a click.
 */
package com.lorsato.miraapp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.lorsato.miraapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewPiecesTest {
    /**
     * JUnit makes a new test instance for each test, so every test gets its own freshly set-up
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void exitDialogReportsConfirmAndCancel() {
        List<String> calls = new ArrayList<>();
        ExitDeviceDialog dialog = new ExitDeviceDialog();
        dialog.setCallback(new ExitDeviceDialog.ExitDeviceCallback() {
            @Override
            public void onConfirm() {
                calls.add("confirm");
            }

            @Override
            public void onCancel() {
                calls.add("cancel");
            }
        });
        // Showing the dialog only queues a fragment transaction, so the transaction must be
        // executed and the main looper idled before getDialog() has views to click.
        dialog.show(activity.getFragmentManager(), "exit");
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();

        dialog.getDialog().findViewById(R.id.imb_exit_dialog_confirm).performClick();
        dialog.getDialog().findViewById(R.id.imb_exit_dialog_cancel).performClick();
        // The list order shows that each click reached the matching callback method, confirm
        // first.
        assertEquals(List.of("confirm", "cancel"), calls);
    }

    @Test
    public void fabMovesWithDragAndClicksOnTap() {
        FrameLayout parent = new FrameLayout(activity);
        DragAbleFloatingActionButton fab = new DragAbleFloatingActionButton(activity);
        parent.addView(fab, new FrameLayout.LayoutParams(-2, -2));
        activity.setContentView(parent);
        // Measuring and laying out the parent at 1000 by 2000 places the button at 0,0 and leaves
        // room to move it 300 right and 500 down.
        parent.measure(1000 | 0x40000000, 2000 | 0x40000000);
        parent.layout(0, 0, 1000, 2000);
        List<String> clicks = new ArrayList<>();
        fab.setOnClickListener(v -> clicks.add("click"));

        // A drag from 20,20 to 320,520 moves the pointer by 300,500, so the button, which starts
        // at 0,0, should end near 300,500 within one pixel.
        touch(fab, MotionEvent.ACTION_DOWN, 20, 20);
        touch(fab, MotionEvent.ACTION_MOVE, 320, 520);
        touch(fab, MotionEvent.ACTION_UP, 320, 520);
        // Runs the work posted to the main looper during the drag before the position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(300f, fab.getX(), 1f);
        assertEquals(500f, fab.getY(), 1f);
        assertEquals(0, clicks.size());

        // A 3 by 2 pixel wobble between down and up still counts as a tap, so exactly one click is
        // recorded.
        touch(fab, MotionEvent.ACTION_DOWN, 330, 530);
        touch(fab, MotionEvent.ACTION_UP, 333, 532);
        assertEquals(1, clicks.size());
    }

    /**
     * Each event uses the current uptime for both its down time and its event time, with no meta
     * state.
     */
    private static void touch(android.view.View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
