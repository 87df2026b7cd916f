/*
 * Dialog fragment that shows a vertical list of apps and sends each row's taps to one of three
 * actions: launching the installed app through CryptoUtils, opening the row's help link in a
 * browser, or opening the app's store page through a market URI. The list is wired only when the
 * inflated layout's root is a RecyclerView; any other root is returned as inflated, with no
 * adapter and no listeners.
 */
package app.hotspot;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsato.miraapp.R;

import g2.CryptoUtils;

import ui.appList.AppInfo;
import ui.appList.AppListAdapter;
import ui.appList.AppListListener;

public class AppListFragment extends DialogFragment {
    private View rootView;

    public AppListFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_glass_list, container, false);

        setHasOptionsMenu(true);

        if (rootView instanceof RecyclerView) {
            Context context = rootView.getContext();
            RecyclerView recyclerView = (RecyclerView) rootView;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // The listener is an anonymous inner class, so each callback runs against this
            // fragment, and getActivity and startActivity act on its current host.
            recyclerView.setAdapter(new AppListAdapter(context, new AppListListener() {
                @Override
                public void onAppLaunch(ApplicationInfo info) {
                    CryptoUtils.launchApp(getActivity(), info.packageName);
                }

                @Override
                public void onInfoClick(AppInfo item) {
                    String url = item.getHelpLink();
                    // The help link string is parsed as given and handed to whatever activity
                    // handles ACTION_VIEW for that URI.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(url));
                    startActivity(browserIntent);
                }

                @Override
                public void onInstallRequest(AppInfo item) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "market://details?id=" + item.getPackageName()));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No store app on this phone: there is nothing to open.
                        e.printStackTrace();
                    }
                }
            }));
        }
        return rootView;
    }
}
