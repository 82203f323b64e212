package com.bosch.myboschapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private NotificationService service;
    private ShadowNotificationManager notifications;

    @Before
    public void createService() {
        service = Robolectric.setupService(NotificationService.class);
        notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void receive(String... keysAndValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(builder.build());
    }

    private static String text(Notification notification, String key) {
        CharSequence value = notification.extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }

    private void assertNotification(String tag, String group, String title, String body) {
        Notification notification = notifications.getNotification(tag, 0);
        assertEquals(group, notification.getGroup());
        assertEquals(title, text(notification, Notification.EXTRA_TITLE));
        assertEquals(body, text(notification, Notification.EXTRA_TEXT));
    }

    @Test
    public void newTokenIsStoredAsFcmToken() {
        service.onNewToken("token-1");
        assertEquals("token-1", new StorageService(service).getSharedPrefsByKey("fcmToken"));
    }

    @Test
    public void fixedTextPairsPostNotificationsWithoutNetwork() {
        String[][] cases = {
                {"summary", "add", "1", "Your daily summary", "See what happened while you were away."},
                {"task", "delete", "2", "A task was deleted", ""},
                {"task", "due-date", "3", "A task is due soon", "Open your tasks to see its due date."},
                {"calendar-event", "delete", "4", "A calendar event was deleted", ""},
                {"calendar-event", "edit", "5", "A calendar event was changed", ""},
        };
        for (String[] c : cases) {
            receive("contentType", c[0], "verbs", c[1], "contentId", c[2]);
            assertNotification(c[2], c[0], c[3], c[4]);
        }
        assertEquals(5, notifications.size());
    }
}
