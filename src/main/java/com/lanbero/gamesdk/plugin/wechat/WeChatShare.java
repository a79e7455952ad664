/*
 * Each public method wraps one content object in a WXMediaMessage and adds text or a thumbnail as
 * needed. It then passes the message to send, which builds the request with a transaction tag and
 * the scene. The boolean returned is the one from IWXAPI.sendReq, the result of handing the
 * request to WeChat.
 */
package com.lanbero.gamesdk.plugin.wechat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * Builds share requests and hands them to WeChat; each share answers whether WeChat took it.
 * scene is 0 for a chat and 1 for the timeline.
 */
public class WeChatShare {
    /**
     * Thumbnails are scaled to 150 by 150 pixels whatever the source aspect ratio.
     */
    private static final int THUMB_SIZE = 150;

    private final IWXAPI mApi;

    public WeChatShare(IWXAPI api) {
        mApi = api;
    }

    public boolean shareText(String text, int scene) {
        WXMediaMessage msg = new WXMediaMessage(new WXTextObject(text));
        msg.description = text;
        return send("text", msg, scene);
    }

    public boolean shareImage(Bitmap bitmap, int scene, String appID) {
        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bitmap));
        msg.setThumbImage(thumb(bitmap));
        return send("img", msg, scene);
    }

    public boolean shareImage(String imgPath, int scene, String appID) {
        WXImageObject imageObject = new WXImageObject();
        imageObject.imagePath = imgPath;
        WXMediaMessage msg = new WXMediaMessage(imageObject);
        // Decoding gives null for an unreadable file. The message is then sent without a
        // thumbnail, so thumb is never called with null.
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
        if (bitmap != null) {
            msg.setThumbImage(thumb(bitmap));
        }
        return send("img", msg, scene);
    }

    public boolean shareUrl(String url, String title, String description, Bitmap bitmap, int scene) {
        WXMediaMessage msg = new WXMediaMessage(new WXWebpageObject(url));
        msg.title = title;
        msg.description = description;
        // bitmap must be non-null, because thumb scales it without a check.
        msg.setThumbImage(thumb(bitmap));
        return send("webpage", msg, scene);
    }

    private static Bitmap thumb(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
    }

    private boolean send(String type, WXMediaMessage msg, int scene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Tags each request with its kind and send time; for example, "webpage" followed by the
        // current milliseconds.
        req.transaction = type + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        return mApi.sendReq(req);
    }
}
