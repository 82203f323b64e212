/*
 * Drives NotificationService under Robolectric. Each test builds a Firebase RemoteMessage from
 * key/value data and hands it to onMessageReceived. It then reads the posted notification back
 * from the shadow NotificationManager, by tag (the contentId) and id 0. Before each test a local
 * HTTP server starts on a free loopback port and answers with JSON files written into a temporary
 * folder. Its base URL, access token, refresh token and realm are seeded into StorageService
 * preferences, and the server is stopped after each test.
 */
package com.bosch.myboschapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.ContentApiStub;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    /**
     * The three %s slots are channel_type, the contents of the attachments array, and extra
     * trailing fields that must begin with a comma. For example, ("channel", "", ", \"parent_id\":
     * \"p1\"") ends in "attachments": [], "parent_id": "p1"}.
     */
    private static final String RESPONSE = "{\"author_name\": \"Anna\", \"channel_name\": \"Team\", "
            + "\"channel_type\": \"%s\", \"body\": \"Hi\", \"attachments\": [%s]%s}";

    /**
     * Root of the files the server answers. It is new for each test, so JSON served in one test is
     * never seen by another.
     */
    @Rule
    public TemporaryFolder content = new TemporaryFolder();

    private NotificationService service;
    private ShadowNotificationManager notifications;
    private StorageService storage;
    private ContentApiStub api;

    @Before
    public void createService() throws IOException {
        service = Robolectric.setupService(NotificationService.class);
        notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
        storage = new StorageService(service);
        // The server's tokens equal the ones stored below, so a first fetch is accepted. Storing
        // "stale" instead makes that fetch get a 401.
        api = new ContentApiStub(content.getRoot().toPath(), "access-1", "refresh-1");
        // Port 0 makes the server pick a free port, so the URL on the next line must use the
        // returned one.
        int port = api.start(0);
        // The server answers GETs only below /api/v1/content/notifications/, so files written by
        // serve are found under this base.
        storage.setSharedPrefsByKeyValue("endpoint_core_api", "http://127.0.0.1:" + port + "/api/v1");
        storage.setSharedPrefsByKeyValue("token", "access-1");
        storage.setSharedPrefsByKeyValue("refresh_token", "refresh-1");
        storage.setSharedPrefsByKeyValue("realm", "staff");
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /**
     * Writes CONTENT_ROOT/path.json and creates nested folders, as for tasks/p/comments/6. The
     * server then answers GET .../notifications/tasks/p/comments/6 with it, and a second call on
     * the same path overwrites the file.
     */
    private void serve(String path, String json) throws IOException {
        Path file = content.getRoot().toPath().resolve(path + ".json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    /**
     * Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException at i + 1.
     * The assertions right after a call rely on the service having posted before onMessageReceived
     * returns.
     */
    private void receive(String... keysAndValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(builder.build());
    }

    /**
     * Compares as String because the stored value is a CharSequence; a missing extra gives null.
     */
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

    /**
     * Cancelling after the check means a later fallback assertion in the same test can only pass
     * on a newly posted notification, not a leftover one.
     */
    private void assertFallbackAndClear() {
        assertNotification("fallback", "fallback", "New notification", "Open the app to see what is new.");
        service.getSystemService(NotificationManager.class).cancelAll();
    }

    @Test
    public void newTokenIsStoredAsFcmToken() {
        service.onNewToken("token-1");
        assertEquals("token-1", storage.getSharedPrefsByKey("fcmToken"));
    }

    @Test
    public void fixedTextPairsPostNotificationsWithoutNetwork() {
        // Columns are contentType, verbs, contentId (also the tag), title and body. No JSON is
        // served for these, and the expected group is the contentType because no chat, group or
        // parent id is sent.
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
        // The five contentIds are distinct tags, so none replaces another.
        assertEquals(5, notifications.size());
    }

    @Test
    public void fetchedMessageTakesTitleBodyAndParentIdFromTheResponse() throws IOException {
        serve("messages/7", String.format(RESPONSE, "channel", "", ", \"parent_id\": \"p1\""));
        receive("contentType", "message", "verbs", "add", "contentId", "7", "chatId", "c1");
        // For a "channel" message the expected title is author_name @ channel_name, and the group
        // comes from chatId c1.
        assertNotification("7", "c1", "Anna @ Team", "Hi");
        // parent_id from the response is expected as the parentId extra on the tap intent.
        assertEquals("p1", shadowOf(notifications.getNotification("7", 0).contentIntent).getSavedIntent().getStringExtra("parentId"));
    }

    @Test
    public void titleAndBodyFollowContentTypeAndVerbs() throws IOException {
        serve("messages/1", String.format(RESPONSE, "channel", "", ""));
        serve("messages/2", String.format(RESPONSE, "privatechat", "", ""));
        // These paths show where each type is read: post from posts, comment from comments, task
        // from tasks, task-comment from tasks/PARENT/comments, and calendar-event from
        // calendars/events.
        for (String path : new String[]{"posts/3", "comments/4", "tasks/5", "tasks/p/comments/6", "calendars/events/7"}) {
            serve(path, String.format(RESPONSE, "", "", ""));
        }
        // Rows reuse contentIds 1 and 5, so each post replaces the previous one under that tag and
        // only the latest is checked. A "privatechat" add expects just "Anna", where a channel
        // message gives "Anna @ Team".
        String[][] cases = {
                {"message", "quoted", "1", "You were quoted by Anna", "Hi"},
                {"message", "mentioned", "1", "You were mentioned by Anna", "Hi"},
                {"message", "add", "2", "Anna", "Hi"},
                {"post", "add", "3", "New post in Team", "\"Hi\""},
                {"comment", "add", "4", "New comment in \"Team\"", "Anna: Hi"},
                {"task", "edit", "5", "A task by Anna was changed", "Hi"},
                {"task", "due-time", "5", "A task is due soon", "Hi"},
                {"task", "add", "5", "A task by Anna", "Hi"},
                {"task-comment", "add", "6", "New comment on a task", "Anna: Hi"},
                {"calendar-event", "add", "7", "New calendar event by Anna", "Hi"},
        };
        for (String[] c : cases) {
            // parentId "p" is both the expected group and the PARENT segment in
            // tasks/p/comments/6.
            receive("contentType", c[0], "verbs", c[1], "contentId", c[2], "parentId", "p");
            assertNotification(c[2], "p", c[3], c[4]);
        }
    }

    @Test
    public void firstAttachmentDecidesImageOrFileText() throws IOException {
        // Only the first attachment counts. image/png followed by a pdf still gives "Sent an
        // image", and the attachment text replaces the body "Hi".
        serve("tasks/1", String.format(RESPONSE, "", "{\"mime_type\": \"image/png\"}, {\"mime_type\": \"application/pdf\"}", ""));
        serve("tasks/2", String.format(RESPONSE, "", "{\"mime_type\": \"application/pdf\"}", ""));
        receive("contentType", "task", "verbs", "add", "contentId", "1");
        receive("contentType", "task", "verbs", "add", "contentId", "2");
        assertNotification("1", "task", "A task by Anna", "Sent an image");
        assertNotification("2", "task", "A task by Anna", "Sent a file");
    }

    @Test
    public void groupIsChatThenGroupThenParentThenContentType() throws IOException {
        serve("messages/1", String.format(RESPONSE, "channel", "", ""));
        // Each receive reuses tag 1, so every call replaces the notification and the next
        // assertion sees only the newest group.
        receive("contentType", "message", "contentId", "1", "chatId", "c", "groupId", "g", "parentId", "p");
        assertEquals("c", notifications.getNotification("1", 0).getGroup());
        receive("contentType", "message", "contentId", "1", "groupId", "g", "parentId", "p");
        assertEquals("g", notifications.getNotification("1", 0).getGroup());
        receive("contentType", "message", "contentId", "1", "parentId", "p");
        assertEquals("p", notifications.getNotification("1", 0).getGroup());
        receive("contentType", "message", "contentId", "1");
        assertEquals("message", notifications.getNotification("1", 0).getGroup());
        // With no parentId in the data or the response, the extra is expected to be an empty
        // string, not null.
        assertEquals("", shadowOf(notifications.getNotification("1", 0).contentIntent).getSavedIntent().getStringExtra("parentId"));
    }

    @Test
    public void expiredTokenIsRefreshedStoredAndFetchedAgain() throws IOException {
        serve("tasks/5", String.format(RESPONSE, "", "", ""));
        storage.setSharedPrefsByKeyValue("token", "stale");
        // The stored "stale" token gets a 401. The service is expected to refresh with refresh-1,
        // store the new token and fetch again.
        receive("contentType", "task", "verbs", "add", "contentId", "5");
        assertNotEquals("stale", storage.getSharedPrefsByKey("token"));
        assertNotification("5", "task", "A task by Anna", "Hi");

        // A server that answers 401 to the refreshed token too; a third fetch gets 404 so that a
        // loop ends.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        AtomicInteger fetches = new AtomicInteger();
        refusing.createContext("/", exchange -> {
            // The POST is the refresh and always succeeds. GETs one and two get 401 and any later
            // GET gets 404.
            int status = exchange.getRequestMethod().equals("POST") ? 200 : fetches.incrementAndGet() <= 2 ? 401 : 404;
            byte[] body = "{\"access_token\": \"access-2\"}".getBytes();
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        storage.setSharedPrefsByKeyValue("endpoint_core_api", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/api/v1");
        receive("contentType", "task", "verbs", "add", "contentId", "6");
        // Stopped before the assertions so that a failing assertion does not leave the server
        // running.
        refusing.stop(0);
        // Exactly two fetches, the first and one retry after a refresh, so a second 401 leads to
        // the fallback and not to another refresh.
        assertEquals(2, fetches.get());
        assertFallbackAndClear();
    }

    @Test
    public void otherStatusRefusedRefreshOrUnservedTypeShowsTheFallback() {
        // No tasks/404 file exists, so the server answers 404 and the fallback is expected.
        receive("contentType", "task", "verbs", "add", "contentId", "404");
        assertFallbackAndClear();
        storage.setSharedPrefsByKeyValue("token", "stale");
        // The wrong refresh token makes the token endpoint answer 400, so the stored token must
        // stay "stale".
        storage.setSharedPrefsByKeyValue("refresh_token", "wrong");
        receive("contentType", "task", "verbs", "add", "contentId", "404");
        assertEquals("stale", storage.getSharedPrefsByKey("token"));
        assertFallbackAndClear();
        // summary with edit is not among the fixed-text pairs, and no contentType at all also
        // gives the fallback.
        receive("contentType", "summary", "verbs", "edit", "contentId", "8");
        assertFallbackAndClear();
        receive("verbs", "add", "contentId", "9");
        assertFallbackAndClear();
    }

    @Test
    public void noStoredEndpointPostsNothing() {
        // Clearing this preferences file removes the endpoint set in @Before. With no endpoint,
        // not even the fallback is posted.
        service.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit().clear().commit();
        receive("contentType", "post", "verbs", "add", "contentId", "1");
        assertEquals(0, notifications.size());
    }

    /**
     * Sends the notification's PendingIntent, takes the activity start the shadow application
     * recorded, and builds MainActivity with it. getIntent then returns what a launch would
     * deliver.
     */
    private Intent tap(String tag) throws PendingIntent.CanceledException {
        notifications.getNotification(tag, 0).contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, started).setup().get().getIntent();
    }

    @Test
    public void tapOpensMainActivityWithThatNotificationsOwnExtras() throws PendingIntent.CanceledException {
        // All five are posted before any tap, so each tap must return its own notification's
        // extras, not those of a later one.
        receive("contentType", "summary", "verbs", "add", "contentId", "7", "combinedEventId", "a#b", "chatId", "c");
        receive("contentType", "task", "verbs", "delete", "contentId", "8", "combinedEventId", "a#b#c", "chatId", "c");
        receive("contentType", "summary", "verbs", "add", "contentId", "9", "chatId", "c", "groupId", "g");
        receive("contentType", "summary", "verbs", "add", "contentId", "10", "groupId", "g", "parentId", "p");
        receive("contentType", "summary", "verbs", "add", "contentId", "11", "parentId", "p");
        Intent opened = tap("7");
        assertEquals("7", opened.getStringExtra("contentId"));
        assertEquals("summary", opened.getStringExtra("notificationType"));
        // channelId comes from combinedEventId "a#b" as "a", while "a#b#c" gives null. Without
        // combinedEventId it falls back to chatId, then groupId, then parentId (taps 9, 10, 11).
        assertEquals("a", opened.getStringExtra("channelId"));
        // The RemoteMessage built here sets no message id, yet the intent is expected to carry
        // this fixed value.
        assertEquals("placeholder_value", opened.getStringExtra("google.message_id"));
        opened = tap("8");
        assertEquals("task", opened.getStringExtra("notificationType"));
        assertEquals(null, opened.getStringExtra("channelId"));
        assertEquals("c", tap("9").getStringExtra("channelId"));
        assertEquals("g", tap("10").getStringExtra("channelId"));
        assertEquals("p", tap("11").getStringExtra("channelId"));
    }
}
