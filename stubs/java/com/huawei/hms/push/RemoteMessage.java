/*
 * A plain holder whose constructor copies the payload map and takes each field directly, unlike
 * the HMS class, which is Parcelable.
 */
package com.huawei.hms.push;

// Stand-in for the HMS push SDK's RemoteMessage (not served by Maven Central; see
// HmsMessageService): a data message with its key-value payload.

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final String from;
    private final String to;
    private final String messageId;
    private final String messageType;
    private final String token;
    private final long sentTime;
    private final int ttl;

    public RemoteMessage(Map<String, String> data, String from, String to, String messageId, String messageType,
                         String token, long sentTime, int ttl) {
        this.data = new HashMap<>(data);
        this.from = from;
        this.to = to;
        this.messageId = messageId;
        this.messageType = messageType;
        this.token = token;
        this.sentTime = sentTime;
        this.ttl = ttl;
    }

    /** The payload as a JSON object string. */
    public String getData() {
        return new JSONObject(data).toString();
    }

    public Map<String, String> getDataOfMap() {
        return data;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getToken() {
        return token;
    }

    public long getSentTime() {
        return sentTime;
    }

    public int getTtl() {
        return ttl;
    }
}
