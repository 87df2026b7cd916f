/*
 * Shared base for app-list adapters; it holds the listener, the context, and a PackageManager
 * taken from that context when the adapter is built.
 */
package ui.appList;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseAppAdapter extends RecyclerView.Adapter {
	protected final Context context;
	protected final AppListListener listener;
	protected PackageManager packageManager;

	public BaseAppAdapter(final AppListListener listener, final Context context) {
		this.listener = listener;
		this.context = context;
		packageManager = context.getPackageManager();
	}
}
