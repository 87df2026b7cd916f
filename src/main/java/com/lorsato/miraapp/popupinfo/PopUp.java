/*
 * Shows a sequence of image pages in a titleless dialog, moving one page forward on each tap of
 * the image and reporting the end or a back press to a PopUpCallback. The image ids and optional
 * message resource survive recreation through onSaveInstanceState and onCreate. The callback is
 * not kept, so on a recreated dialog both paths just dismiss. Fragment arguments decide whether a
 * "don't show again" check box appears. They also name the SharedPreferences file where onDestroy
 * records a checked box, the same "skipMessage" flag that shouldShowAgain reads.
 */
package com.lorsato.miraapp.popupinfo;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lorsato.miraapp.R;

public class PopUp extends DialogFragment {

    /**
     * Argument key holding the SharedPreferences file name that onDestroy passes to
     * setSkipMessage.
     */
    public static final String NOT_SHOW_AGAIN_BUNDLE_KEY = "PopUp.NOT_SHOW_AGAIN_BUNDLE_KEY";
    /**
     * Argument key for a boolean. The check box group is made visible and skipCheckBox is assigned
     * only when it is true.
     */
    public static final String SHOULD_SHOW_CHECK_BOX_KEY = "PopUp.SHOULD_SHOW_CHECK_BOX_KEY";

    // Popup index which is displayed on the screen
    private int pageIndex = 0;

    // Message to be shown on the top of the pop up
    private int message = -1;

    // Callback
    private PopUpCallback callback;

    // Components
    private ImageView pageImage;
    private CheckBox skipCheckBox;

    /**
     * Drawable resource ids, one per page, shown in order. It must hold at least one id because
     * onCreateView reads images[0].
     */
    private int[] images;

    // The system recreates a shown dialog with this constructor; onCreate restores its pages.
    public PopUp() {
    }

    public PopUp(int[] images) {
        this.images = images;
    }

    /**
     * Returns true until setSkipMessage has stored true under "skipMessage" in the same
     * preferences file. A file without the key also gives true.
     */
    public static boolean shouldShowAgain(Context context, String preferenceName) {
        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return !prefs.getBoolean("skipMessage", false);
    }

    public void setMessage(int message) {
        this.message = message;
    }

    /**
     * apply() writes asynchronously, and this class never clears the flag again.
     */
    public void setSkipMessage(Context context, String preferenceName) {
        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("skipMessage", true);
        editor.apply();
    }

    // Set the callback for pop up
    public void setCallback(PopUpCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            images = savedInstanceState.getIntArray("PopUp.images");
            message = savedInstanceState.getInt("PopUp.message", -1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntArray("PopUp.images", images);
        outState.putInt("PopUp.message", message);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pop_up, container, false);

        pageImage = view.findViewById(R.id.iv_popup_page);
        // On click next page when click on the image
        pageImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextPage();
            }
        });

        // Set image for the first index
        pageImage.setImageResource(images[0]);

        Bundle bundle = getArguments();

        // A missing argument bundle or absent key leaves the group hidden and skipCheckBox null,
        // which onDestroy checks before reading the box.
        if (bundle != null && bundle.getBoolean(SHOULD_SHOW_CHECK_BOX_KEY)) {
            view.findViewById(R.id.iv_check_box_group).setVisibility(View.VISIBLE);
            skipCheckBox = view.findViewById(R.id.ck_popup_no_show);
        }

        // -1 means there is no message. Any other value is passed to setText(int) as a string
        // resource id.
        if (message != -1) {
            TextView messageView = view.findViewById(R.id.tv_popup_message);
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        }

        getDialog().setCanceledOnTouchOutside(false);
        // A window feature must be requested before content is added to the window, and
        // DialogFragment sets the dialog's content only after this method returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The back key is consumed. The callback decides what to do with the current page
                // index; a recreated dialog has lost its callback and just closes.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (callback == null) {
                        dismiss();
                    } else {
                        callback.onBackPressed(pageIndex);
                    }
                    return true;
                }
                return false;
            }
        });

        return view;
    }

    private void nextPage() {
        pageIndex++;
        // With three images, the first two taps show pages 1 and 2. The third tap makes pageIndex
        // 3, equal to the length, so the end is reported instead of an image being loaded.
        if (pageIndex >= images.length) {
            // A recreated dialog has lost its callback and just closes.
            if (callback == null) {
                dismiss();
            } else {
                callback.onFinished();
            }
        } else {
            pageImage.setImageResource(images[pageIndex]);
        }
    }

    @Override
    public void onDestroy() {
        // The flag is written only when the check box was shown and is checked, and both an
        // activity and the arguments are still available.
        if (skipCheckBox != null && getActivity() != null && skipCheckBox.isChecked() && getArguments() != null) {
            setSkipMessage(getActivity(), getArguments().getString(NOT_SHOW_AGAIN_BUNDLE_KEY));
        }
        super.onDestroy();
    }

    public interface PopUpCallback {
        void onFinished();
        void onBackPressed(int index);
    }
}
