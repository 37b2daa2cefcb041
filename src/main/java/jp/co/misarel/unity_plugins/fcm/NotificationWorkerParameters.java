/*
 * Carries the id, channel id and message for a notification job and converts them to and from
 * WorkManager Data under fixed keys. Because toData on the sending side and create in the worker
 * share those keys, the two stay in step.
 */
package jp.co.misarel.unity_plugins.fcm;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import java.util.Map;

public class NotificationWorkerParameters {
    private static final String IdKey = "id";
    private static final String ChannelIdKey = "channelId";
    private static final String MessageKey = "message";

    public final int id;
    public final String channelId;
    public final String message;

    public NotificationWorkerParameters(int id, @NonNull String channelId, @NonNull String message) {
        this.id = id;
        this.channelId = channelId;
        this.message = message;
    }

    public static NotificationWorkerParameters create(@NonNull WorkerParameters parameters) {
        Map<String, Object> values = parameters.getInputData().getKeyValueMap();
        // create expects Data written by toData. The cast unboxes id, so a missing id key throws,
        // while missing strings come back null.
        int id = (int) values.get(IdKey);
        String channelId = (String) values.get(ChannelIdKey);
        String message = (String) values.get(MessageKey);
        return new NotificationWorkerParameters(id, channelId, message);
    }

    @NonNull
    public Data toData() {
        Data.Builder builder = new Data.Builder();
        builder.putInt(IdKey, this.id);
        builder.putString(ChannelIdKey, this.channelId);
        builder.putString(MessageKey, this.message);
        return builder.build();
    }
}
