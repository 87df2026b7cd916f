/*
 * Shows a title-less dialog on a transparent window with two buttons. One dismisses it and opens a
 * web view through WebViewLauncher with the host activity; the other only dismisses it.
 * GameFragment shows it when the connected device is a DemoDeviceInfo.
 */
package app.hotspot;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import app.listener.BackPressListener;
import g2.WebViewLauncher;

import com.lorsato.miraapp.R;

public class GameMirrorGuideDialog extends DialogFragment implements BackPressListener {
    @Override
    public boolean onBackPressed() {
        // Returns true in every case, like BluetoothGuideDialog.
        return true;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Window setup happens here because requestFeature has to be called before the dialog's
        // content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View view = inflater.inflate(R.layout.game_mirror_guide_dialog, container, false);
        view.findViewById(R.id.button_open_web).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                WebViewLauncher.openWebView(getActivity());
            }
        });
        view.findViewById(R.id.button_open_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();

    }
}
