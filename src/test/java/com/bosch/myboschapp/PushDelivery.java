/*
 * Feeds the real NotificationService from system properties and prints what it did. Preferences
 * are seeded first, then an optional new token is handed over, then each data message in order.
 * After that, every active notification is listed with its tap-intent extras, the stored
 * preferences are dumped, and optionally one notification is tapped.
 */
package com.bosch.myboschapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.TreeMap;

/**
 * The start: Robolectric stands in for Android and hands the real NotificationService what Firebase
 * would. Not a test (its name keeps it out of the default run); run it as the README shows:
 * -Dprefs=key=value,... seeds CapacitorStorage, -Dtoken=T hands a new token, -Dpush=key=value,...;...
 * hands data messages in order, -Dtap=TAG taps the notification with that tag.
 */
@RunWith(RobolectricTestRunner.class)
public class PushDelivery {

    @Test
    public void deliver() throws Exception {
        NotificationService service = Robolectric.setupService(NotificationService.class);
        StorageService storage = new StorageService(service);
        // An empty or absent -Dprefs gives an empty map, so nothing is seeded.
        pairs(System.getProperty("prefs", "")).forEach(storage::setSharedPrefsByKeyValue);
        if (System.getProperty("token") != null) {
            service.onNewToken(System.getProperty("token"));
        }
        // ";" separates messages and "," separates pairs inside one, so no value can contain
        // either character. Blank pieces, such as after a trailing ";", are skipped.
        for (String message : System.getProperty("push", "").split(";")) {
            if (!message.isBlank()) {
                RemoteMessage.Builder builder = new RemoteMessage.Builder("app@fcm.googleapis.com");
                pairs(message).forEach(builder::addData);
                // The printed map is sorted by key, not in the order given.
                System.out.println("message: " + pairs(message));
                service.onMessageReceived(builder.build());
            }
        }
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification tapped = null;
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            System.out.println("notification tag=" + posted.getTag() + " group=" + notification.getGroup()
                    + " title=\"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\" text=\"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
            System.out.println("  tap intent extras: " + extras(shadowOf(notification.contentIntent).getSavedIntent()));
            // Tags are matched exactly, and if several notifications share the tag, the last one
            // listed is tapped.
            if (posted.getTag() != null && posted.getTag().equals(System.getProperty("tap"))) {
                tapped = posted;
            }
        }
        // Sorted so runs compare line by line. It also shows whether onNewToken stored fcmToken.
        System.out.println("preferences: " + new TreeMap<>(service.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).getAll()));
        if (tapped != null) {
            tapped.getNotification().contentIntent.send();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
            System.out.println("tapped " + tapped.getTag() + ": MainActivity opened with " + extras(activity.getIntent()));
        } else if (System.getProperty("tap") != null) {
            System.out.println("no notification tagged " + System.getProperty("tap"));
        }
    }

    /**
     * Splits each pair at its first '=', so a value may contain '='. Pieces with no key or no '='
     * are dropped, and a repeated key keeps its last value. For example, "a= 1 ,=x,b" gives {a=1}.
     */
    private static Map<String, String> pairs(String text) {
        Map<String, String> pairs = new TreeMap<>();
        for (String pair : text.split(",")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                pairs.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
            }
        }
        return pairs;
    }

    /**
     * An intent without extras gives an empty map. Values keep their own types.
     */
    private static Map<String, Object> extras(Intent intent) {
        Map<String, Object> extras = new TreeMap<>();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                extras.put(key, bundle.get(key));
            }
        }
        return extras;
    }
}
