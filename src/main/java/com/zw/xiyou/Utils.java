/*
 * Static entry points for the login view and for analytics setup. Login builds a fresh
 * LoginFactory into the shared static field on each call, gives it the request parameters and
 * shows the login view. A WeChat attempt calls Login again when it completes, and a received token
 * goes to SDKWrapper. getUserData initializes AppLog on the application context.
 */
package com.zw.xiyou;

import android.app.Activity;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.InitConfig;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.zw.mylibrary.controller.LoginFactory;
import com.zw.xiyou.wxapi.WXEntryActivity;

import java.util.HashMap;

import org.cocos2dx.javascript.SDKWrapper;

public class Utils {
    public static LoginFactory loginFactory;

    public static void Login(Activity activity,IWXAPI api) {
        loginFactory = new LoginFactory(activity);
        loginFactory.setActivity(activity);
        HashMap<String,Object> map = new HashMap<>();
        map.put("game_id",1);//游戏id
        map.put("sdk",52);
        map.put("platform",2);//平台id Android:2
        loginFactory.setParams("https://p68-uc.gameserver.example/p68",map);
        loginFactory.setActivity(activity);
        // First callback is the WeChat path. When it completes, it recurses into Login with the
        // same api, which rebuilds the factory and shows the login view again.
        loginFactory.showLoginView(() -> {
            WXEntryActivity.loginWeixin(activity,() -> {
                Login(activity,api);
            });
        }, token -> {
            // Second callback passes the received token to the game side through SDKWrapper.
            SDKWrapper.getInstance().sendToken(token);
        },api);
    }

    public static void getUserData(Activity activity) {
        InitConfig config = new InitConfig("YOUR_APPLOG_APP_ID", "toutiao");
        //上报地址配置
        config.setUriConfig(0);
        //是否获取IMEI设备标识
        config.setImeiEnable(false);
        //是否启用自动打点
        config.setAutoTrackEnabled(false);
        //是否打印日志
        config.setLogEnable(false);
        //上报数据加密压缩
        AppLog.setEncryptAndCompress(true);
        config.setEnablePlay(true);
        //初始化
        AppLog.init(activity.getApplicationContext(), config);
    }
}
