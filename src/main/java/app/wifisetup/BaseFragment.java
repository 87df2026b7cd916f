/*
 * Base for the setup screens. It keeps the attached activity as host only when that activity is a
 * HostActivity, so subclasses can show and hide its progress indicator, and those calls do nothing
 * otherwise. It also clears the options menu, so a screen without its own menu shows none.
 */
package app.wifisetup;

import com.lorsato.miraapp.R;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import app.host.HostActivity;

public class BaseFragment extends Fragment {

    protected HostActivity host;

    public BaseFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HostActivity) {
            host = (HostActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework does not call onPrepareOptionsMenu for this fragment, so
        // the menu would not be cleared.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();
    }

    protected void hideLoading() {
        if (host != null) {
            host.hideProgress();
        }
    }

    protected void showLoading() {
        if (host != null) {
            host.showProgress();
        }
    }
}
