/*
 * Static information screen. Its back button acts like the system back action, and each time the
 * host asks through TitleProvider it sets the action bar title to the about string.
 */
package app.wifisetup;

import com.lorsato.miraapp.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.host.TitleProvider;

public class InfoFragment extends BaseFragment implements TitleProvider {
    public InfoFragment() {
    }

    private void bindBackButton(View view) {
        view.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the activity's back handling, the same path the system back key
                // takes.
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void updateTitle() {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.info_about));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);

        bindBackButton(view);

        return view;
    }
}
