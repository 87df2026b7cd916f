package com.lorsato.miraapp.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.lorsato.miraapp.MainActivity;
import com.lorsato.miraapp.activity.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {
    @Test
    public void aMessageWithAUrlBecomesANotificationWhoseTapOpensTheUrl() {
        FCMService service = Robolectric.setupService(FCMService.class);
        RemoteMessage.Notification note = new RemoteMessage.Notification("News", "A new receiver app");
        service.onMessageReceived(new RemoteMessage("cloud", Collections.singletonMap("id", "7"), note));
        service.onMessageReceived(new RemoteMessage("cloud",
                Collections.singletonMap("url", "http://127.0.0.1/pages/faq.html"), note));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("News", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("http://127.0.0.1/pages/faq.html", tap.getStringExtra("url"));

        // The main screen opens the url in the in-app web page viewer.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1/pages/faq.html", page.getStringExtra("com.lorsato.miraapp.settingpath"));
    }
}
