/*
 * Feeds RemoteMessages straight into FCMService.onMessageReceived and reads the posted
 * notifications from Robolectric's NotificationManager shadow. A message whose data has a url
 * becomes a notification whose tap intent opens MainActivity with that url, whether the title
 * comes from the notification part or from the data's title entry. The first test then launches
 * MainActivity with that tap intent and checks the url is loaded in its WebView.
 */
package com.lorsato.miraapp.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import app.ixralor.AppPreferences;

import com.lorsato.miraapp.MainActivity;
import com.lorsato.miraapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {
    @Test
    public void aMessageWithAUrlBecomesANotificationWhoseTapOpensTheUrl() {
        // setupService creates the service and runs its onCreate before messages are fed in.
        FCMService service = Robolectric.setupService(FCMService.class);
        RemoteMessage.Notification note = new RemoteMessage.Notification("News", "A new receiver app");
        // This message's data has no url; the count of two below shows it posts no notification.
        service.onMessageReceived(new RemoteMessage("cloud", Collections.singletonMap("id", "7"), note));
        service.onMessageReceived(new RemoteMessage("cloud",
                Collections.singletonMap("url", "http://127.0.0.1/pages/faq.html"), note));
        service.onMessageReceived(new RemoteMessage("cloud",
                Collections.singletonMap("url", "http://127.0.0.1/pages/tutorial.html"), note));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Only the two url messages were posted, in the order they were received.
        assertEquals(2, shown.size());
        assertEquals("News", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The saved intent is the one the system would fire when the notification is tapped.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("http://127.0.0.1/pages/faq.html", tap.getStringExtra("url"));
        // Each notification keeps its own tap.
        assertEquals("http://127.0.0.1/pages/tutorial.html",
                shadowOf(shown.get(1).contentIntent).getSavedIntent().getStringExtra("url"));

        // The main screen opens the url in the web page (the cloud is a closed port of this machine).
        AppPreferences.setStageSite("http://127.0.0.1:9/", service);
        // The activity gets the tap intent and window focus before its WebView's last loaded url
        // is read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().windowFocusChanged(true).get();
        WebView web = main.findViewById(R.id.wv_main);
        assertEquals("http://127.0.0.1/pages/faq.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aDataOnlyMessageWithAUrlBecomesANotificationToo() {
        FCMService service = Robolectric.setupService(FCMService.class);
        Map<String, String> data = new HashMap<>();
        data.put("url", "http://127.0.0.1/pages/faq.html");
        data.put("title", "News");
        data.put("body", "A new receiver app");
        // With no notification part, the title is taken from the data's title entry.
        service.onMessageReceived(new RemoteMessage("cloud", data, null));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The one notification posted by this test.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("News", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("http://127.0.0.1/pages/faq.html",
                shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("url"));
    }
}
