package com.lanbero.gamesdk.plugin.wechat.wxapi;

/**
 * WeChat Pay answers here; WXEntryActivity turns the answer into a "wx-pay" command.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
