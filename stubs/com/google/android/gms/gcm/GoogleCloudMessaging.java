package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Stand-in for the Google Play services GCM client (play-services-gcm is not served here).
 * getMessageType() reads the type GCM puts in a received message ("message_type"; a plain message
 * carries none). There is no push server here, so register() cannot obtain a token from one: it
 * refuses a missing or empty sender id and otherwise derives the token from the app package and
 * the sender ids.
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging instance;
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null)
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        return instance;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0)
            throw new IOException("INVALID_SENDER");
        for (String id : senderIds) {
            if (TextUtils.isEmpty(id))
                throw new IOException("INVALID_SENDER");
        }
        return context.getPackageName() + ":" + TextUtils.join(",", senderIds);
    }
}
