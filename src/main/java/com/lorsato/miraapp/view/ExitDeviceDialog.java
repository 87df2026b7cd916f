/*
 * Shows a titleless, partly transparent dialog whose confirm and cancel image buttons forward taps
 * to an ExitDeviceCallback; the dialog does not dismiss itself. Its size comes from dimension
 * resources and is applied in onStart.
 */
package com.lorsato.miraapp.view;

import panel.PanelVisibilityListener;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.annotation.Nullable;

import com.lorsato.miraapp.R;

public class ExitDeviceDialog extends DialogFragment implements PanelVisibilityListener {

    private ExitDeviceCallback callback;
    private ImageButton confirmButton;
    private ImageButton cancelButton;
    /**
     * Returns true unconditionally for this dialog.
     */
    @Override
    public boolean shouldHidePanel() {
        return true;
    }

    /**
     * Must be called before either button is tapped, since both click handlers call the callback
     * without a null check.
     */
    public void setCallback(ExitDeviceCallback callback) {
        this.callback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Title removal has to be requested before the dialog's content is set, so it comes first
        // here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        // Makes the whole dialog window, content included, 70% opaque.
        lp.alpha = 0.7f;
        getDialog().getWindow().setAttributes(lp);

        View view = inflater.inflate(R.layout.dialogx_progress_bar, container, false);

        confirmButton = view.findViewById(R.id.imb_exit_dialog_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onConfirm();
            }
        });

        cancelButton = view.findViewById(R.id.imb_exit_dialog_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onCancel();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set after super.onStart has shown the dialog, so these pixel sizes replace the window's
        // default layout.
        int dialogWidth = getResources().getDimensionPixelSize(R.dimen.exit_dialog_width);
        int dialogHeight = getResources().getDimensionPixelSize(R.dimen.exit_dialog_height);

        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
    }

    public interface ExitDeviceCallback {
        void onConfirm();
        void onCancel();
    }
}
