/*
 * The class holds two pieces of state. The first is the storage helper built in register, which
 * bindPushAlias and unbindPushAlias use, so register must run before either. The second is the
 * current observer, set by registerPenetratePush and cleared by unregisterPenetratePush. initPush
 * passes this object as the message receiver, so the push client delivers payloads to
 * onReceiveMessageData, which decodes them and forwards them.
 */
package com.lanbero.gamesdk.plugin.gt;

import android.content.Context;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.lanbero.gamesdk.common.BaseCommandProcessor;
import com.lanbero.gamesdk.common.GameSDKConfig;
import com.lanbero.gamesdk.common.ICallback;
import com.lanbero.gamesdk.common.IObserver;
import com.lanbero.gamesdk.common.StorageHelper;
import com.lanbero.gamesdk.common.utils.CommandUtil;
import com.lanbero.gamesdk.plugin.appsdk.Consts;

import java.nio.charset.StandardCharsets;

/**
 * Push plugin: starts the push client, binds the alias (kept under STORAGE_KEY_PUSH_ALIAS), sets
 * tags and hands each pass-through message's text to the registered observer. GameSDK calls it
 * directly rather than through commands.
 */
public class PushProcessor extends BaseCommandProcessor implements PushManager.MessageReceiver {
    private static final String TAG = "PushProcessor";

    private StorageHelper mStorager;
    private IObserver<String> mObserver;

    public PushProcessor(Context context) {
        super(context);
    }

    @Override
    public void register(GameSDKConfig config) {
        mStorager = new StorageHelper(config, mContext);
    }

    public void initPush() {
        PushManager.getInstance().initialize(mContext, this);
    }

    public void registerPenetratePush(IObserver<String> observer) {
        mObserver = observer;
    }

    public void unregisterPenetratePush() {
        mObserver = null;
    }

    @Override
    public void onReceiveMessageData(Context context, byte[] payload) {
        String message = new String(payload, StandardCharsets.UTF_8);
        Log.d(TAG, "penetrate message=" + message);
        // The field is read once into a local, so clearing mObserver after the null check cannot
        // turn the call into a call on null.
        IObserver<String> observer = mObserver;
        if (observer != null) {
            observer.onCompleted(message, CommandUtil.buildSuccess("push-penetrate"));
        }
    }

    public void setPushTages(String[] tags, ICallback cb) {
        // Any code other than SET_TAG_SUCCESS reaches the callback unchanged as the error code,
        // with a fixed message. The result argument is null in both cases.
        int code = PushManager.getInstance().setTag(mContext, tags, String.valueOf(System.currentTimeMillis()));
        cb.onCompleted(null, code == PushManager.SET_TAG_SUCCESS ? CommandUtil.buildSuccess("setPushTag")
                : CommandUtil.buildError("setPushTag", code, "set tags failed"));
    }

    public boolean bindPushAlias(String alias) {
        boolean success = PushManager.getInstance().bindAlias(mContext, alias);
        if (success) {
            // The alias is stored only after the push client accepts the bind, so a failed bind
            // leaves the stored value as it was.
            mStorager.setString(Consts.STORAGE_KEY_PUSH_ALIAS, alias);
        }
        return success;
    }

    public boolean unbindPushAlias(String alias, boolean isSelf) {
        boolean success = PushManager.getInstance().unBindAlias(mContext, alias, isSelf);
        if (success) {
            // A failed unbind leaves the stored alias in place.
            mStorager.clearStorage(Consts.STORAGE_KEY_PUSH_ALIAS, mContext);
        }
        return success;
    }
}
