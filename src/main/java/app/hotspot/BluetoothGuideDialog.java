/*
 * Shows a title-less dialog on a transparent window with two choices. One tap opens the system
 * Bluetooth settings screen through an ACTION_BLUETOOTH_SETTINGS intent. The other passes the host
 * activity to CastSettingsLauncher.openCastSettings. Both dismiss the dialog before launching.
 */
package app.hotspot;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import app.listener.BackPressListener;
import g2.CastSettingsLauncher;

import com.lorsato.miraapp.R;

public class BluetoothGuideDialog extends DialogFragment implements BackPressListener {
    @Override
    public boolean onBackPressed() {
        // Returns true in every state, whereas DiscoverFragment returns true only after it has
        // stepped its WebView back.
        return true;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // requestFeature has to run before the dialog's content is set, so the title is dropped
        // here, before the inflated view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View view = inflater.inflate(R.layout.bluetooth_game_guide_dialog, container, false);
        view.findViewById(R.id.turn_on_bluetooth_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Intent i = new Intent();
                i.setAction(Settings.ACTION_BLUETOOTH_SETTINGS );
                startActivity(i);
            }
        });
        view.findViewById(R.id.set_to_game_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                CastSettingsLauncher.openCastSettings(getActivity());
            }
        });

        return view;
    }


    @Override
    public void onStart() {
        super.onStart();

    }
}
