package com.selbeza.unity;

/**
 * 微信登录和分享回调(微信会内打来这个类)
 */
public class WXEntryActivity extends com.lanbero.gamesdk.plugin.wechat.wxapi.WXEntryActivity {

}
