/*
 * Lists the five services the app offers, each bound to a lookup key string, a title string
 * resource, an icon drawable resource and the fragment class that shows it. Constant order is
 * declaration order, so values() and ordinal() follow it.
 */
package app.service;

import com.lorsato.miraapp.R;
import com.lorsato.miraapp.devicelist.DeviceListFragment;

import app.hotspot.DiscoverFragment;
import app.hotspot.GameFragment;
import app.hotspot.SettingsFragment;
import app.hotspot.WebFragment;

/**
 * Enum with available service types and their resource info
 */
public enum ServiceType {
	SERVICE_SEARCH_DEVICE("search", R.string.title_search_device, R.drawable.im_search, DeviceListFragment.class),
	SERVICE_DISCOVER("discover", R.string.title_discover, R.drawable.im_discover, DiscoverFragment.class),
	SERVICE_WEB("web", R.string.title_web, R.drawable.im_web, WebFragment.class),
	SERVICE_GAME("game", R.string.title_game, R.drawable.im_game, GameFragment.class),
	SERVICE_MORE("more", R.string.title_more, R.drawable.im_more, SettingsFragment.class);

	private final int titleRes;
	private final int iconRes;
	private String name;
	/**
	 * Raw Class of the fragment for this service; nothing here creates it, so callers must
	 * instantiate or reference it themselves.
	 */
	private final Class fragmentClass;

	ServiceType(String name, int titleRes, int iconRes, Class fragmentClass) {
		this.name = name;
		this.titleRes = titleRes;
		this.iconRes = iconRes;
		this.fragmentClass = fragmentClass;
	}

	public Class getFragmentClass() {
		return fragmentClass;
	}

	public int getTitleRes() {
		return titleRes;
	}

	public int getIconRes() {
		return iconRes;
	}

	public String getName() {
		return name;
	}

}
