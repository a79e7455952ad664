/*
 * Stand-in for the push service's client. The real service is a server that sends messages to
 * devices; this stand-in keeps the client's state on the device (started, alias, tags) and, when
 * a test sends a pass-through message with sendTransmission, delivers it to the app's receiver.
 * A client that was not started refuses every call.
 */
package com.igexin.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

public class PushManager {
    public static final int SET_TAG_SUCCESS = 0;
    public static final int SET_TAG_ERROR_NOT_STARTED = 20001;
    public static final int SET_TAG_ERROR_NULL = 20002;

    public interface MessageReceiver {
        void onReceiveMessageData(Context context, byte[] payload);
    }

    private static final PushManager sInstance = new PushManager();

    private Context mContext;
    private MessageReceiver mReceiver;
    private String mAlias;

    public static PushManager getInstance() {
        return sInstance;
    }

    public synchronized void initialize(Context context, MessageReceiver receiver) {
        mContext = context.getApplicationContext();
        mReceiver = receiver;
    }

    public synchronized boolean bindAlias(Context context, String alias) {
        if (mContext == null || TextUtils.isEmpty(alias)) {
            return false;
        }
        mAlias = alias;
        return true;
    }

    public synchronized boolean unBindAlias(Context context, String alias, boolean isSelf) {
        if (mContext == null || alias == null || !alias.equals(mAlias)) {
            return false;
        }
        mAlias = null;
        return true;
    }

    public synchronized int setTag(Context context, String[] tags, String sn) {
        if (mContext == null) {
            return SET_TAG_ERROR_NOT_STARTED;
        }
        if (tags == null) {
            return SET_TAG_ERROR_NULL;
        }
        // The tags are neither kept nor sent here, whereas the push service's client sends them on
        // to its server.
        return SET_TAG_SUCCESS;
    }

    /**
     * The service's side: sends a pass-through message to this device. False when no client is
     * started to take it.
     */
    public boolean sendTransmission(String message) {
        Context context;
        MessageReceiver receiver;
        synchronized (this) {
            context = mContext;
            receiver = mReceiver;
        }
        if (context == null || receiver == null) {
            return false;
        }
        receiver.onReceiveMessageData(context, message.getBytes(StandardCharsets.UTF_8));
        return true;
    }
}
