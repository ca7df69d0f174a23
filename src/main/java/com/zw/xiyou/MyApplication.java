/*
 * Sets up DialogX and registers the WeChat API once per process, keeping the handle in a static
 * field that the login and payment code read.
 */
package com.zw.xiyou;

import android.app.Application;

import com.kongzue.dialogx.DialogX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.zw.xiyou.wxapi.WXEntryActivity;

public class MyApplication extends Application {
    /**
     * 微信接口，登录和支付共用
     */
    public static IWXAPI mApi;

    @Override
    public void onCreate() {
        super.onCreate();
        // DialogX 的对话框显示前必须先初始化
        DialogX.init(this);
        mApi = WXEntryActivity.initWeiXin(this, "YOUR_WECHAT_APP_ID");
    }
}
