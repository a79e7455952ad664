/*
 * Stand-in for the WeChat open SDK: a shared image, as PNG bytes or as a file path.
 */
package com.tencent.mm.opensdk.modelmsg;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.File;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public byte[] imageData;
    public String imagePath;

    public WXImageObject() {
    }

    public WXImageObject(Bitmap bitmap) {
        imageData = WXMediaMessage.toPng(bitmap);
    }

    @Override
    public boolean checkArgs() {
        return (imageData != null && imageData.length > 0) || (imagePath != null && new File(imagePath).isFile());
    }

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putByteArray("wx_imageData", imageData);
        bundle.putString("wx_imagePath", imagePath);
    }
}
