/*
 * Plain JUnit test of how DlnaApi instances built for the same device address share one connection
 * object, which is read through reflection from DlnaApi's private connection field. The builder
 * wraps a DlnaDeviceInfo on loopback; only its device is used here, never its build().
 */
package com.teltetix.androidkit.mitenor.imp.dlna;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.os.Parcel;

import com.teltetix.androidkit.mitenor.Api;
import com.teltetix.androidkit.mitenor.ApiBuilder;

import org.junit.Test;

import java.lang.reflect.Field;
import java.net.InetAddress;

public class DlnaApiTest {
    private final ApiBuilder builder = new ApiBuilder(null, new DlnaDeviceInfo() {
        public InetAddress getIpAddress() { return InetAddress.getLoopbackAddress(); }
        public String getName() { return "renderer"; }
        public String getVendor() { return "dlna"; }
        public String getParameter(String key) { return null; }
        public int describeContents() { return 0; }
        public void writeToParcel(Parcel dest, int flags) { }
    }) {
        @Override
        public Api build() {
            return null;
        }
    };

    @Test
    public void apisOfOneAddressShareOneConnectionUntilBothDisconnect() throws Exception {
        DlnaApi first = new DlnaApi(builder) { };
        DlnaApi second = new DlnaApi(builder) { };
        first.connect();
        second.connect();
        Object shared = connectionOf(first);
        assertSame(shared, connectionOf(second));

        // Trace: first and second hold the connection. When first leaves, second still holds it,
        // so third joins the same connection. Once second and third leave, no holder remains, so a
        // new connect on first gets a new connection.
        first.disconnect();
        DlnaApi third = new DlnaApi(builder) { };
        third.connect();
        assertSame(shared, connectionOf(third));
        second.disconnect();
        third.disconnect();

        first.connect();
        assertNotSame(shared, connectionOf(first));
        first.disconnect();
    }

    /**
     * Reads the private field by name, so renaming that field in DlnaApi breaks this helper.
     */
    private static Object connectionOf(DlnaApi api) throws Exception {
        Field field = DlnaApi.class.getDeclaredField("connection");
        field.setAccessible(true);
        return field.get(api);
    }
}
