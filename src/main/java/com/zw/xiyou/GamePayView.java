/*
 * Shows a payment-method dialog for an order JSON from the game and, when WeChat Pay is chosen,
 * turns the order fields into a PayReq sent through the shared MyApplication.mApi. The dialog
 * cannot be cancelled by back or an outside tap, so its only exits are the item, which runs
 * wechatPay, and the cancel button, which tells the game through paySelect. wechatPay reports
 * failure at once when WeChat is missing or the order cannot be parsed. A successful send reports
 * nothing here and leaves the result to the payment callback activity.
 */
package com.zw.xiyou;

import android.app.Activity;
import android.app.AlertDialog;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.zw.mylibrary.utils.LogUtils;
import com.zw.mylibrary.utils.ToastUtils;

import org.cocos2dx.javascript.SDKWrapper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付方式选择（JS cmd 3）：微信支付发起微信的支付请求，结果由 WXPayEntryActivity 通知游戏；
 * 关闭选择框通知游戏取消（paySelect）。
 */
public class GamePayView {
    private static final String TAG = "GamePayView";
    private static GamePayView mInstance;
    /**
     * 已选择微信支付，WXPayEntryActivity 收到结果后清除
     */
    public boolean wechatPaySel = false;

    public static GamePayView getInstance() {
        if (mInstance == null) {
            mInstance = new GamePayView();
        }
        return mInstance;
    }

    public void showPayStyle(Activity activity, String order) {
        new AlertDialog.Builder(activity)
                .setTitle("选择支付方式")
                .setItems(new String[]{"微信支付"}, (dialog, which) -> wechatPay(activity, order))
                .setNegativeButton("取消", (dialog, which) -> SDKWrapper.getInstance().paySelect())
                .setCancelable(false)
                .show();
    }

    private void wechatPay(Activity activity, String order) {
        // Set before the checks, so it is true even when a failure path returns early.
        wechatPaySel = true;
        if (!MyApplication.mApi.isWXAppInstalled()) {
            ToastUtils.show(activity, "您还未安装微信客户端！");
            SDKWrapper.getInstance().isPaySuccess(false);
            return;
        }
        try {
            // Invalid JSON or any of the seven keys missing throws JSONException, so the request
            // is sent only when every field is present.
            JSONObject json = new JSONObject(order);
            PayReq req = new PayReq();
            req.appId = json.getString("appid");
            req.partnerId = json.getString("partnerid");
            req.prepayId = json.getString("prepayid");
            req.packageValue = json.getString("package");
            req.nonceStr = json.getString("noncestr");
            req.timeStamp = json.getString("timestamp");
            req.sign = json.getString("sign");
            MyApplication.mApi.sendReq(req);
        } catch (JSONException e) {
            LogUtils.w(TAG, "订单解析失败" + e);
            SDKWrapper.getInstance().isPaySuccess(false);
        }
    }
}
