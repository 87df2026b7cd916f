/*
 * Base for APIs that talk to a DLNA device. connect obtains a DlnaDeviceConnection from the helper
 * before the superclass connect runs. disconnect hands the connection back, clears the field, then
 * runs the superclass disconnect. The helper's hooks build a connection for the builder's device,
 * report its IP address and close it on release.
 */
package com.teltetix.androidkit.mitenor.imp.dlna;

import connection.BaseConnectionHelper;
import dlna.DlnaDeviceConnection;

import com.teltetix.androidkit.mitenor.Api;
import com.teltetix.androidkit.mitenor.ApiBuilder;
import com.teltetix.androidkit.mitenor.TrackableApi;

import java.net.InetAddress;

abstract public class DlnaApi extends TrackableApi implements Api {
    private ConnectionHelper helper = new ConnectionHelper();
    private ApiBuilder builder;
    private DlnaDeviceConnection connection;

    public DlnaApi(ApiBuilder builder) {
        super(builder);
        this.builder = builder;
    }
    
    /**
     * Folds colon-separated fields as base 60, so "01:02:03" gives (1*60+2)*60+3 = 3723. A field
     * that is empty or not an integer throws NumberFormatException.
     */
    protected static int parseTimeToSeconds(String time) {
        String[] items=time.split(":");
        int seconds = 0;
        for (int i = 0; i < items.length; i++) {
            seconds = seconds * 60 + Integer.valueOf(items[i]);
        }
        return seconds;
    }

	@Override
	public void connect() {
	    connection = helper.acquire(builder);
		super.connect();
	}
	
	@Override
	public void disconnect() {
	    helper.release(connection, builder);
	    connection = null;
		super.disconnect();
	}
	
	private class ConnectionHelper extends BaseConnectionHelper<DlnaDeviceConnection> {

        @Override
        protected void onDisconnect(DlnaDeviceConnection connection, ApiBuilder builder) {
            disconnectConnection(connection, builder);	
   		}

		@Override
		protected DlnaDeviceConnection createConnection(ApiBuilder builder) {
		    // The builder's device must be a DlnaDeviceInfo, otherwise the cast throws.
		    DlnaDeviceInfo deviceInfo = (DlnaDeviceInfo) builder.getDevice();		    
			DlnaDeviceConnection connection = new DlnaDeviceConnection(deviceInfo);
			connection.connect();
			return connection;
		}
		
        @Override
        protected InetAddress getConnectionAddress(ApiBuilder builder) {
            return builder.getDevice().getIpAddress();
        }
        
        protected void disconnectConnection(DlnaDeviceConnection connection, ApiBuilder builder) {
            connection.disconnect();
        }        
        
    }
}
