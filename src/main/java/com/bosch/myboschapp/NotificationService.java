/*
 * Turns incoming push data into system notifications. onMessageReceived reads contentType,
 * contentId and verbs from the message data and builds one intent to MainActivity. Known pairs get
 * fixed strings; the rest go to fetchNotificationContent. On a first 401, fetchNotificationContent
 * calls updateAccessToken, which stores a new token and calls fetchNotificationContent once more
 * with retried set, so at most two content requests are made per message. StorageService holds the
 * state both paths share: the API endpoint, realm and tokens.
 */
package com.bosch.myboschapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.sentry.Sentry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Firebase messaging service. A few contentType/verb pairs get a notification built from fixed
 * strings. Every other message fetches its content from the API with the stored access token and
 * builds the notification from the response. A contentType that the API does not serve gets the
 * generic notification.
 */
public class NotificationService extends FirebaseMessagingService {

    /**
     * StorageService only keeps this reference and asks it for preferences when one of its methods
     * runs. Building it in a field initializer, before the service has a base context, therefore
     * works because it is only used from the messaging callbacks.
     */
    StorageService storageService = new StorageService(this);
    /**
     * Used as both tag and group of the generic notification, so a new fallback replaces the
     * previous one instead of stacking.
     */
    final String FALLBACK = "fallback";

    @Override
    public void onNewToken(String newToken) {
        // Stored under "fcmToken" in the same preferences the web layer reads.
        storageService.writeNewTokenToSharedPreferences(newToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();

        // Each of these is null when its key is absent; the Objects.equals checks below compare
        // null without throwing and let such messages reach the fetch branch.
        String contentType = data.get("contentType"); // summary, message, post, ...
        String contentId = data.get("contentId");
        String verb = data.get("verbs"); // add, edit, delete, quoted, ...

        Log.d("NotificationService", "remoteMessageData: " + data);

        // Built once before branching so the fixed-text and fetched notifications open
        // MainActivity with the same extras.
        Intent baseIntent = createBaseIntent(data);

        // Special cases where there is no need for further information for building the notification.
        if (Objects.equals(contentType, "summary") && Objects.equals(verb, "add")) {
            String myTitle = getString(R.string.PUSH_NOTIFICATION_summary_title);
            String myBody = getString(R.string.PUSH_NOTIFICATION_summary_body);
            // The tag is contentId and the group is contentType, so a second summary with the same
            // contentId replaces the first.
            showAlteredNotification(contentId, contentType, myTitle, myBody, baseIntent);
        } else if (Objects.equals(contentType, "task") && Objects.equals(verb, "delete")) {
            String myTitle = getString(R.string.PUSH_NOTIFICATION_task_deleted_title);
            String myBody = "";
            showAlteredNotification(contentId, contentType, myTitle, myBody, baseIntent);
        } else if (Objects.equals(contentType, "task") && Objects.equals(verb, "due-date")) {
            String myTitle = getString(R.string.PUSH_NOTIFICATION_task_duedate_title);
            String myBody = getString(R.string.PUSH_NOTIFICATION_task_duedate_body);
            showAlteredNotification(contentId, contentType, myTitle, myBody, baseIntent);
        } else if (Objects.equals(contentType, "calendar-event") && Objects.equals(verb, "delete")) {
            String myTitle = getString(R.string.PUSH_NOTIFICATION_calendar_deleted_title);
            showAlteredNotification(contentId, contentType, myTitle, "", baseIntent);
        } else if (Objects.equals(contentType, "calendar-event") && Objects.equals(verb, "edit")) {
            String myTitle = getString(R.string.PUSH_NOTIFICATION_calendar_edited_title);
            showAlteredNotification(contentId, contentType, myTitle, "", baseIntent);
        } else {
            // Fetching notification content for other cases.
            fetchNotificationContent(data, storageService.getSharedPrefsByKey("token"), baseIntent, false);
        }
    }

    /**
     * Picks channelId in the order combinedEventId, chatId, groupId, parentId. "abc#123" gives
     * "abc". "a#b#c" splits into three parts and leaves channelId null, and chatId is not
     * consulted because the first branch was already taken.
     */
    private Intent createBaseIntent(Map<String, String> remoteMessageData) {
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are cleared and it
        // receives this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String channelId = null;
        String combinedEventId = remoteMessageData.get("combinedEventId");

        if (combinedEventId != null) {
            // combinedEventId is "{channelId}#..."; the channel id is the first part.
            String[] parts = combinedEventId.split("#");
            if (parts.length == 2) {
                channelId = parts[0];
            }
        } else if (remoteMessageData.get("chatId") != null) {
            channelId = remoteMessageData.get("chatId");
        } else if (remoteMessageData.get("groupId") != null) {
            channelId = remoteMessageData.get("groupId");
        } else if (remoteMessageData.get("parentId") != null) {
            channelId = remoteMessageData.get("parentId");
        }

        intent.putExtra("google.message_id", "placeholder_value");
        intent.putExtra("notificationType", remoteMessageData.get("contentType"));
        intent.putExtra("channelId", channelId);
        intent.putExtra("contentId", remoteMessageData.get("contentId"));

        return intent;
    }

    /**
     * Mutates and returns the same intent. A response without parent_id still gets the extra, set
     * to an empty string, because the lookup failure is caught here.
     */
    private Intent enrichIntentWithParentId(Intent intent, JSONObject responseJSON) throws JSONException {
        String parentId = "";
        try {
            parentId = responseJSON.getString("parent_id");
        } catch (JSONException e) {
            Log.d("NotificationService", "[enrichIntentWithParentId]" + e.toString());
        }

        intent.putExtra("parentId", parentId);
        return intent;
    }

    /**
     * The group order here is chatId, groupId, parentId and then contentType, tested with
     * containsKey. combinedEventId plays no part, unlike in createBaseIntent.
     */
    private void fetchNotificationContent(Map<String, String> remoteMessageData, String accessToken, Intent intent, boolean retried) {
        try {
            String contentId = remoteMessageData.get("contentId");
            String notificationGroup;

            if (remoteMessageData.containsKey("chatId")) {
                notificationGroup = remoteMessageData.get("chatId");
            } else if (remoteMessageData.containsKey("groupId")) {
                notificationGroup = remoteMessageData.get("groupId");
            } else if (remoteMessageData.containsKey("parentId")) {
                notificationGroup = remoteMessageData.get("parentId");
            } else {
                notificationGroup = remoteMessageData.get("contentType");
            }

            // A null URL means the contentType has no API route, so the generic notification is
            // shown without any request.
            URL url = getUrlBasedOnContentType(remoteMessageData);
            if (url == null) {
                showAlteredNotification(FALLBACK, FALLBACK, getString(R.string.PUSH_NOTIFICATION_fallback_title), getString(R.string.PUSH_NOTIFICATION_fallback_body), intent);
                return;
            }
            // No method is set, so HttpURLConnection sends a GET.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);

            // Sends the GET request. Only 200 builds content, and only a first 401 triggers a token
            // refresh. Any other status, or a 401 after the refresh, shows the generic notification.
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                JSONObject responseJSON;
                try (InputStream responseStream = connection.getInputStream()) {
                    responseJSON = parseJsonResponse(responseStream);
                }

                String title = getNotificationTitle(responseJSON, remoteMessageData);
                String body = getNotificationBody(responseJSON, remoteMessageData);

                // Tagged by contentId, so a later message about the same content replaces this
                // notification.
                showAlteredNotification(contentId, notificationGroup, title, body, enrichIntentWithParentId(intent, responseJSON));

            } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && !retried) {
                // Nothing is shown here; updateAccessToken either fetches again or shows the
                // generic notification.
                updateAccessToken(remoteMessageData, intent);
            } else {
                showAlteredNotification(FALLBACK, FALLBACK, getString(R.string.PUSH_NOTIFICATION_fallback_title), getString(R.string.PUSH_NOTIFICATION_fallback_body), intent);
            }
        } catch (IOException | JSONException e) {
            // A network error or a missing or mistyped JSON field ends here, so no notification is
            // shown for that message.
            Sentry.captureException(e);
            e.printStackTrace();
        }
    }

    /**
     * Uses the OpenID Connect refresh-token grant. For an endpoint ending in "/api/v1", that
     * suffix is removed (replace drops every occurrence). Then
     * "/auth/realms/{realm}/protocol/openid-connect/token" is appended.
     */
    private void updateAccessToken(Map<String, String> remoteMessageData, Intent baseIntent) {
        try {
            String currentApiEndpoint = storageService.getSharedPrefsByKey("endpoint_core_api");
            currentApiEndpoint = currentApiEndpoint.replace("/api/v1", "");
            URL url = new URL(currentApiEndpoint + "/auth/realms/" + storageService.getSharedPrefsByKey("realm") + "/protocol/openid-connect/token");
            byte[] postDataBytes = ("grant_type=refresh_token&client_id=frontend&json=true&refresh_token=" + storageService.getSharedPrefsByKey("refresh_token")).getBytes(StandardCharsets.UTF_8);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // Only the connect phase is bounded, at 5000 ms.
            connection.setConnectTimeout(5000);
            // Required before getOutputStream; together with POST it sends the form body.
            connection.setDoOutput(true);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(postDataBytes);
            }

            // Reading the status completes the request after the body stream was closed above.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                JSONObject responseJSON;
                try (InputStream responseStream = connection.getInputStream()) {
                    responseJSON = parseJsonResponse(responseStream);
                }
                String accessToken = responseJSON.getString("access_token");
                // Later messages read this token from the "token" key, so they skip the refresh
                // until it expires.
                storageService.setSharedPrefsByKeyValue("token", accessToken);
                // retried is true, so a second 401 falls to the generic notification instead of
                // refreshing again.
                fetchNotificationContent(remoteMessageData, accessToken, baseIntent, true);
            } else {
                showAlteredNotification(FALLBACK, FALLBACK, getString(R.string.PUSH_NOTIFICATION_fallback_title), getString(R.string.PUSH_NOTIFICATION_fallback_body), baseIntent);
            }
        } catch (IOException | JSONException e) {
            Sentry.captureException(e);
            e.printStackTrace();
        }
    }

    private String getNotificationTitle(JSONObject responseJSON, Map<String, String> remoteMessageData) throws JSONException {
        String contentType = remoteMessageData.get("contentType");
        String notificationTitle;
        // Only checked when assertions are enabled. The only caller reaches here after
        // getUrlBasedOnContentType returned a URL, which requires a non-null contentType.
        assert contentType != null;
        switch (contentType) {
            case "message":
                String authorName = responseJSON.getString("author_name");
                if (Objects.equals(remoteMessageData.get("verbs"), "quoted")) {
                    notificationTitle = getString(R.string.PUSH_NOTIFICATION_message_quoted) + " " + authorName;
                } else if (Objects.equals(remoteMessageData.get("verbs"), "mentioned")) {
                    notificationTitle = getString(R.string.PUSH_NOTIFICATION_message_mentioned) + " " + authorName;
                } else if (responseJSON.getString("channel_type").equals("privatechat")) {
                    notificationTitle = authorName;
                } else {
                    notificationTitle = authorName + " @ " + responseJSON.getString("channel_name");
                }
                break;
            case "post":
                notificationTitle = getString(R.string.PUSH_NOTIFICATION_post_title) + " " + responseJSON.getString("channel_name");
                break;
            case "comment":
                notificationTitle = getString(R.string.PUSH_NOTIFICATION_post_comment_title) + " \"" + responseJSON.getString("channel_name") + "\"";
                break;
            case "task":
                // author_name is read before the verb check, so a task response without it throws
                // JSONException even for the "due-time" title that does not use it.
                authorName = responseJSON.getString("author_name");
                if (Objects.equals(remoteMessageData.get("verbs"), "edit")) {
                    notificationTitle = getString(R.string.PUSH_NOTIFICATION_task_title) + " " + authorName + " " + getString(R.string.PUSH_NOTIFICATION_task_edited_title);
                } else if (Objects.equals(remoteMessageData.get("verbs"), "due-time")) {
                    notificationTitle = getString(R.string.PUSH_NOTIFICATION_task_duedate_title);
                } else {
                    notificationTitle = getString(R.string.PUSH_NOTIFICATION_task_title) + " " + authorName;
                }
                break;
            case "task-comment":
                notificationTitle = getString(R.string.PUSH_NOTIFICATION_task_comment_title);
                break;
            case "calendar-event":
                // As with tasks, author_name must be present even for edit and delete, whose
                // titles do not use it.
                authorName = responseJSON.getString("author_name");
                if (Objects.equals(remoteMessageData.get("verbs"), "edit")) {
                    notificationTitle = getString(R.string.PUSH_NOTIFICATION_calendar_edited_title);
                } else if (Objects.equals(remoteMessageData.get("verbs"), "delete")) {
                    notificationTitle = getString(R.string.PUSH_NOTIFICATION_calendar_deleted_title);
                } else {
                    notificationTitle = getString(R.string.PUSH_NOTIFICATION_calendar_created_title) + " " + authorName;
                }
                break;
            default:
                notificationTitle = responseJSON.getString("channel_name");
                Sentry.captureMessage("[NotificationService - getNotificationTitle - contentType is not set]");
                break;
        }
        return notificationTitle;
    }

    private String getNotificationBody(JSONObject responseJSON, Map<String, String> remoteMessageData) throws JSONException {
        String notificationBody;
        // org.json throws JSONException for a missing key, so every fetched response must carry
        // "attachments". A JSON null arrives as JSONObject.NULL, passes the null check, and then
        // getJSONArray throws.
        Object attachment = responseJSON.get("attachments");

        if (attachment != null && responseJSON.getJSONArray("attachments").length() != 0) {
            // Only the first attachment decides the text. For example, "image/png" gives the image
            // text, while "application/pdf" gives the file text.
            String mimeType = responseJSON.getJSONArray("attachments").getJSONObject(0).getString("mime_type");
            if (mimeType.startsWith("image")) {
                notificationBody = getString(R.string.PUSH_NOTIFICATION_attachment_image);
            } else {
                notificationBody = getString(R.string.PUSH_NOTIFICATION_attachment_file);
            }
        } else {
            String contentType = remoteMessageData.get("contentType");

            assert contentType != null;
            switch (contentType) {
                case "message":
                case "task":
                case "calendar-event":
                    notificationBody = responseJSON.getString("body");
                    break;

                case "comment":
                case "task-comment":
                    String authorName = responseJSON.getString("author_name");
                    // Example: author "Ann" with body "ok" gives "Ann: ok".
                    notificationBody = authorName + ": " + responseJSON.getString("body");
                    break;

                case "post":
                    // Wrapped in quotation marks, so body hi shows as "hi".
                    notificationBody = "\"" + responseJSON.getString("body") + "\"";
                    break;

                default:
                    notificationBody = "";
                    Sentry.captureMessage("[NotificationService - getNotificationBody - contentType is not set]");
                    break;
            }
        }

        return notificationBody;
    }

    public void showAlteredNotification(String notificationId, String notificationGroup, String notificationTitle, String notificationBody, Intent intent) {
        // The request code comes from the tag (0 for a null tag), so each notification has a
        // PendingIntent of its own. FLAG_UPDATE_CURRENT overwrites the extras only of the one with
        // the same tag, which the new notification replaces. FLAG_IMMUTABLE is required from
        // Android 12.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Objects.hashCode(notificationId), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Each notification is marked as the summary of its own group. setOnlyAlertOnce keeps a
        // replacement under the same tag from sounding again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "notification_channel")
                .setSmallIcon(R.drawable.ic_stat_bosch)
                .setAutoCancel(true)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setOnlyAlertOnce(true).setGroup(notificationGroup)
                .setGroupSummary(true)
                .setContentIntent(pendingIntent)
                .setContentTitle(notificationTitle)
                .setContentText(notificationBody);

        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android 8. Creating one whose id already exists does not reset
        // the user's settings, so calling this on every notification is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("notification_channel", "web_app", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Tag plus id 0 identifies the notification, so the same tag replaces the old one. A null
        // tag is allowed and all such notifications share one slot.
        notificationManager.notify(notificationId, 0, builder.build());
    }

    /**
     * Returns null for a missing contentType or any not listed.
     */
    private URL getUrlBasedOnContentType(Map<String, String> remoteMessageData) throws MalformedURLException {
        // Example: contentType "message", contentId 42 and chatId 7 give the endpoint plus
        // "/content/notifications/messages/42?chatId=7". A missing map value is concatenated as
        // "null".
        URL url = null;
        // Unlike the token URL, this keeps the endpoint as stored, including any "/api/v1".
        String baseUrl = storageService.getSharedPrefsByKey("endpoint_core_api") + "/content/notifications";
        String currentContentType = remoteMessageData.get("contentType");

        if (currentContentType == null) {
            return null;
        }
        switch (currentContentType) {
            case "post":
                url = new URL(baseUrl + "/posts/" + remoteMessageData.get("contentId") + "?groupId=" + remoteMessageData.get("groupId"));
                break;
            case "comment":
                url = new URL(baseUrl + "/comments/" + remoteMessageData.get("contentId") + "?groupId=" + remoteMessageData.get("groupId"));
                break;
            case "message":
                url = new URL(baseUrl + "/messages/" + remoteMessageData.get("contentId") + "?chatId=" + remoteMessageData.get("chatId"));
                break;
            case "task-comment":
                url = new URL(baseUrl + "/tasks/" + remoteMessageData.get("parentId") + "/comments/" + remoteMessageData.get("contentId"));
                break;
            case "task":
                url = new URL(baseUrl + "/tasks/" + remoteMessageData.get("contentId"));
                break;
            case "calendar-event":
                url = new URL(baseUrl + "/calendars/events/" + remoteMessageData.get("contentId"));
                break;
        }

        return url;
    }

    private JSONObject parseJsonResponse(InputStream inputStream) throws JSONException {
        // "\\A" matches only at the start of input, so next() returns the whole stream as one
        // token.
        Scanner s = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
        // An empty body becomes "", which JSONTokener rejects with a JSONException that the
        // callers catch.
        String responseString = s.hasNext() ? s.next() : "";
        return new JSONObject(new JSONTokener(responseString));
    }
}
