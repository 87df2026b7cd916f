/*
 * Fills a RecyclerView with the supported DLNA apps, as AppInfo items taken from DlnaAppList once,
 * when the adapter is built. Each row shows the app name and, for an installed package, its icon
 * from the PackageManager; otherwise the icon is downloaded from the item's icon link. Tapping a
 * row checks the PackageManager again and calls onAppLaunch for an installed app or
 * onInstallRequest otherwise, and the info button calls onInfoClick. No callback is made while the
 * listener is null.
 */
package ui.appList;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ixralor.DlnaAppList;

import com.lorsato.miraapp.R;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import g2.ImageLoaderHelper;

import com.nostra13.universalimageloader.core.assist.FailReason;

import java.util.List;

/**
 * Adapter for the list of supported DLNA apps.
 */
public class AppListAdapter extends BaseAppAdapter {
    private List apps;

    /**
     * Holds a row's three views so onBindViewHolder need not look them up again.
     */
    public class AppViewHolder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final ImageView icon;
        public final ImageView infoButton;

        public AppViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.app_icon);
            name = v.findViewById(R.id.app_name);
            infoButton = v.findViewById(R.id.appLaunchInfo);
        }
    }

    public AppListAdapter(final Context context, final AppListListener listener) {
        super(listener, context);

        DlnaAppList list = DlnaAppList.getInstance(context);
        // This list is not refreshed later; a DLNA list saved by DlnaAppList.refreshDlnaApps shows
        // up only in an adapter built afterwards.
        apps = list.getSupportedApps();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.app_list_item, parent, false);

        AppViewHolder holder = new AppViewHolder(v);
        return holder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        AppViewHolder appHolder = (AppViewHolder)holder;

        final AppInfo appInfo = (AppInfo) apps.get(position);

        ApplicationInfo info = null;
        try {
            // Flags 0 ask for basic info only; a package that is not installed throws
            // NameNotFoundException, which leaves info null.
            info = packageManager.getApplicationInfo(appInfo.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // if package name not found in the package manager list then it is not installed.
        // so load the icon from its icon link
        if (info != null) {
            final Drawable appIcon = packageManager.getApplicationIcon(info);
            appHolder.icon.setImageDrawable(appIcon);
        }
        else {
            // The image loader fetches the icon link into this row's ImageView asynchronously.
            ImageLoaderHelper.getImageLoader(context).displayImage(appInfo.getIconLink(), appHolder.icon, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    ((ImageView) view).setImageBitmap(null);
                }
            });
        }

        appHolder.name.setText(appInfo.getAppName());
        appHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because the one passed to onBindViewHolder
                // can be stale once items move.
                int pos = holder.getAdapterPosition();
                final AppInfo inf = (AppInfo) apps.get(pos);
                if (listener != null) {
					ApplicationInfo info = null;
					try {
						// Installation is checked again here because the app may have been
						// installed or removed since the row was bound.
						info = packageManager.getApplicationInfo(inf.getPackageName(), 0);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					if (info != null) {//if installed, then launch
						listener.onAppLaunch(info);
					}
					else {
						listener.onInstallRequest(inf);
					}
				}
            }
        });
        appHolder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                final AppInfo inf = (AppInfo) apps.get(pos);
                if (listener != null) {
                    listener.onInfoClick(inf);
                }
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return apps.size();
    }
}
