/*
 * User profile as returned by a login platform. transFormToUserInfo copies known keys from a map
 * into the fields, with defaults of 0, null, false, or "" for birthday. It also keeps the entire
 * map as JSON text in originData.
 */
package com.lanbero.gamesdk.common;

import com.lanbero.gamesdk.common.utils.SafeMap;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

import org.json.JSONObject;

public class UserInfo {

    @Retention(RetentionPolicy.SOURCE)
    public @interface MiniProgramType {
    }

    /**
     * Values for userSex: 0 unknown, 1 male, 2 female.
     */
    public static final int UserSexUnknow = 0;
    public static final int UserSexMale = 1;
    public static final int UserSexFemale = 2;

    // 获取到的游戏Id
    public String gameId;
    // 获取的uniqueId
    public String uniqueId;
    // 平台的用户ID
    public int userId;
    // 用户名，如果有的话
    public String userName;
    //  头像地址
    public String userImg;
    //  城市
    public String city;
    //  省份
    public String province;
    /**
     * Filled from the map key "deviceId" (lower-case d), unlike most fields whose key matches the
     * field name.
     */
    public String deviceID;
    //登陆标记， 帐号密码，微信登录，微信小游戏，微信H5
    public String loginPlatform;
    //A用户的信息里面用来分享的code，用来做关系绑定的，登录要用B用户的这个code绑一下，B才会加到A的sign里面
    public String shareCode;
    //用户的关系链，当前用户A的邀请者ID；当前用户A的邀请好友ID；
    public String sign;
    //  性别,type:0 无法获取，1 男，2 女
    public int userSex;
    // 授权时间
    public int timestamp;
    public boolean authed;
    //selbezaChannel 授权权限，平台返回的
    public String selbezaChannel;
    //实名认证
    public boolean isRealName;
    //生日
    public String birthday;


    // 某些平台登录的完整返回数据
    public String originData;


    /**
     * Any exception during conversion is printed and yields null, so callers must check for null
     * rather than expect a partly filled object.
     */
    public static UserInfo transFormToUserInfo(Map dic) {
        try {
            UserInfo user = new UserInfo();
            user.gameId = SafeMap.transformTo(dic, "gameId", null);
            user.uniqueId = SafeMap.transformTo(dic, "uniqueId", null);
            user.userId = (int) SafeMap.transformTo(dic, "userId", 0);
            user.userName = SafeMap.transformTo(dic, "userName", null);
            user.userImg = SafeMap.transformTo(dic, "userImg", null);
            user.city = SafeMap.transformTo(dic, "city", null);
            user.province = SafeMap.transformTo(dic, "province", null);
            user.deviceID = SafeMap.transformTo(dic, "deviceId", null);
            user.loginPlatform = SafeMap.transformTo(dic, "loginPlatform", null);
            user.shareCode = SafeMap.transformTo(dic, "shareCode", null);
            user.sign = SafeMap.transformTo(dic, "sign", null);
            user.userSex = (int) SafeMap.transformTo(dic, "userSex", 0);
            user.timestamp = (int) SafeMap.transformTo(dic, "timestamp", 0);
            user.authed = SafeMap.transformTo(dic, "authed", false);
            user.selbezaChannel = SafeMap.transformTo(dic, "selbezaChannel", null);
            user.isRealName = SafeMap.transformTo(dic, "isRealName", false);
            user.birthday = SafeMap.transformTo(dic, "birthday", "");

            // originData holds every key of the input map, including keys that were not copied
            // into fields.
            JSONObject jsonObject = new JSONObject(dic);
            user.originData = jsonObject.toString();

            return user;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
