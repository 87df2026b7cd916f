/*
 * Merges device events from several discovery sources into one listener and drops any device that
 * a filter excludes. addSource makes the collector the listener of each source, and start and stop
 * are passed to every source in the order the sources were added, so the collector acts as a
 * single DiscoveryController. setListener must be called before any source reports a device,
 * because both callbacks call the listener without a null check.
 */
package com.lorsato.miraapp.devicelist;

import device.discovery.DiscoveryController;

import device.discovery.DeviceCallback;

import device.filter.DeviceFilter;

import device.model.DeviceItemBase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceItemCollector 
implements DiscoveryController, DeviceCallback
{
	private Context context;
	/**
	 * Copy-on-write list, so the loop in isFiltered iterates over a snapshot even if filters are
	 * cleared or added meanwhile.
	 */
	private CopyOnWriteArrayList<DeviceFilter> filters = new CopyOnWriteArrayList<>();
	private ArrayList<DiscoveryController> sources = new ArrayList<>();
	private DeviceCallback listener;
	
	public DeviceItemCollector(Context context) {
		this.context = context;
	}
	
	/**
	 * Stops at the first filter that excludes the item; with no filters nothing is excluded, so
	 * every event is forwarded.
	 */
	private boolean isFiltered(DeviceItemBase item)
	{
		Iterator<DeviceFilter> it = filters.iterator();
		while(it.hasNext())
		{
			DeviceFilter filter = it.next();
			if(filter.isExcluded(context, item))
				return true;
		}
		return false;
	}

	@Override
	public void deviceRemoved(DeviceItemBase device) {
		if(!isFiltered(device))
			listener.deviceRemoved(device);
	}

	@Override
	public void deviceAdded(DeviceItemBase device) {
		if(!isFiltered(device))
			listener.deviceAdded(device);
	}

	@Override
	public void setListener(DeviceCallback callback) {
		this.listener = callback;
	}

	public void addFilter(DeviceFilter filter) {
		this.filters.add(filter);
	}
	
	public void addSource(DiscoveryController source)
	{
		source.setListener(this);
		this.sources.add(source);
	}
	
	public void clearFilters()
	{
		this.filters.clear();
	}
	
	@Override
	public void start() {
		Iterator<DiscoveryController> it = sources.iterator();
		while(it.hasNext())
		{
			DiscoveryController source = it.next();
			source.start();
		}
	}

	@Override
	public void stop() {
		Iterator<DiscoveryController> it = sources.iterator();
		while(it.hasNext())
		{
			DiscoveryController source = it.next();
			source.stop();
		}
	}

}
