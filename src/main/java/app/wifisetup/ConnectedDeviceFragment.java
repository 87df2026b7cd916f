/*
 * Final screen of the setup flow. It shows a message naming the connected Bluetooth device and a
 * done button that closes the whole activity. The device is stored in the arguments bundle so it
 * survives re-creation, and onCreate reads it back before the views are built.
 */
package app.wifisetup;

import com.lorsato.miraapp.R;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.host.TitleProvider;

public class ConnectedDeviceFragment extends BaseFragment implements TitleProvider {
    private TextView messageView;
    private BluetoothDevice device;

    /**
     * Used when the system re-creates the fragment; the device comes back from the arguments.
     */
    public ConnectedDeviceFragment() {
    }

    /**
     * Storing the device in the arguments as well lets the no-argument path recover the same
     * device after the system re-creates the fragment.
     */
    public ConnectedDeviceFragment(BluetoothDevice device) {
        this.device = device;
        Bundle arguments = new Bundle();
        arguments.putParcelable("device", device);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs for both constructors, so device is set before bindViews and updateTitle read
        // its name.
        device = getArguments().getParcelable("device");
    }

    private void bindViews(View view) {
        View doneButton = view.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the host activity rather than popping the back stack, which ends the
                // flow.
                getActivity().finish();
            }
        });
        messageView = view.findViewById(R.id.messageText);
        messageView.setText(getString(R.string.device_connected, device.getName()));
    }

    @Override
    public void updateTitle() {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(device.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connecteddevice, container, false);

        bindViews(view);

        return view;
    }
}
