package com.selbeza.unity;

/**
 * 微信支付回调(微信会内打来这个类)
 */
public class WXPayEntryActivity extends com.lanbero.gamesdk.plugin.wechat.wxapi.WXPayEntryActivity {

}
