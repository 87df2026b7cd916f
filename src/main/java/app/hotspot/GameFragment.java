/*
 * Backs the game tab: it sets the toolbar title and offers a connect button and an info button.
 * Connecting with a DemoDeviceInfo shows GameMirrorGuideDialog. With any other device, the click
 * listener registers itself on EventBus and asks the host's GameCallback to start a game
 * connection. The info button shows BluetoothGuideDialog. Each dialog is created once per fragment
 * and re-added on every tap.
 */
package app.hotspot;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.controller.MiteNorManager;
import app.devices.DeviceEvent;
import app.listener.GameCallback;
import app.listener.ToolbarListener;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.lorsato.miraapp.R;
import com.lorsato.miraapp.demo.DemoDeviceInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GameFragment extends Fragment implements ToolbarListener {
    /**
     * Set only when the host context implements GameCallback; otherwise it stays null.
     */
    private GameCallback activityCallback;
    private BluetoothGuideDialog gameInfoDialog;
    private GameMirrorGuideDialog gameMirrorDialog;
    private View.OnClickListener connectListener;

    /**
     * Creates the dialog lazily, then adds that same instance under a fixed tag in a new
     * transaction on each call, so later calls reuse the object.
     */
    private void showGameInfoDialog() {
        if (gameInfoDialog == null) {
            gameInfoDialog = new BluetoothGuideDialog();
        }
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(gameInfoDialog, "GameInfoDialog");
        ft.commit();
    }

    private void showGameMirrorGuide() {
        if (gameMirrorDialog == null) {
            gameMirrorDialog = new GameMirrorGuideDialog();
        }
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(gameMirrorDialog, "GameMirrorGuideDialog");
        ft.commit();
    }

    @Override
    public boolean updateToolbar() {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.tab_game);
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof GameCallback) {
            this.activityCallback = (GameCallback) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.game_fragment, container, false);

        // The listener is kept in connectListener because this inside it refers to the listener,
        // not the fragment. That object is what gets registered on EventBus, and onDestroyView
        // unregisters the same reference. The isRegistered check keeps repeated taps from
        // registering it twice.
        root.findViewById(R.id.button_connect_container).setOnClickListener(connectListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo deviceInfo = MiteNorManager.getInstance().getDeviceInfo();
                if (deviceInfo instanceof DemoDeviceInfo) {
                    showGameMirrorGuide();
                } else {
                    if (!EventBus.getDefault().isRegistered(this)) {
                        EventBus.getDefault().register(this);
                    }
                    activityCallback.startGameConnection();
                }
            }

            @Subscribe
            public void onEventMainThread(DeviceEvent event) {
                throw null;
            }

        });
        root.findViewById(R.id.button_info_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGameInfoDialog();
            }
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The connect button's listener registers itself on its first tap with a device.
        if (EventBus.getDefault().isRegistered(connectListener)) {
            EventBus.getDefault().unregister(connectListener);
        }
    }

}
