/*
 * Completes a WeChat login. loginWeixin stores the caller's callback in a static field and sends
 * an auth request through the shared MyApplication.mApi. WeChat then starts this activity, and
 * onCreate passes the intent back to the API, which calls onReq or onResp on it. On success the
 * auth code goes to SDKWrapper.getAccessToken; on refusal, cancel or any other code the stored
 * listener's Failed is called. loginWeixin must run before a response arrives, because onResp uses
 * the static listener.
 */
package com.zw.xiyou.wxapi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zw.mylibrary.utils.LogUtils;
import com.zw.xiyou.MyApplication;
import com.zw.xiyou.WechatLoginState;

import org.cocos2dx.javascript.SDKWrapper;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private static final String TAG = WXEntryActivity.class.getSimpleName();
	private static Activity activity;
    private static WechatLoginState listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// handleIntent reads the intent WeChat started this activity with and calls onReq or
		// onResp on this handler.
		MyApplication.mApi.handleIntent(getIntent(), this);
	}

	/**
	 * 初始化微信相应
	 * @param mContext 上下文
	 * @param app_id 在微信开放平台申请的微信的AppID
	 * @return iwxapi
	 */
	public static IWXAPI initWeiXin(Context mContext, String app_id) {
		// An empty id only shows a toast; the API is still created and registered with it.
		if (TextUtils.isEmpty(app_id))
			Toast.makeText(mContext.getApplicationContext(), "app_id 不能为空", Toast.LENGTH_SHORT).show();

		IWXAPI iwxapi = WXAPIFactory.createWXAPI(mContext, app_id, true);
		iwxapi.registerApp(app_id);		//将应用的appid注册到微信
		Log.w(TAG, "initWeiXin: 微信登录初始化和注册======"+iwxapi.toString() );
		return iwxapi;
	}


    /**
     * 微信登陆
     * @param mActivity 上下文
     * @param loginState 登陆返回接口
     */
	public static void loginWeixin(Activity mActivity, final WechatLoginState loginState) {
		// Kept static because onResp runs on a new instance of this activity that WeChat starts,
		// not on the caller's object.
		listener = loginState;
		//判断手机是否安装有微信客户端
		Log.w(TAG, "loginWeixin: 是否安装客户端===="+MyApplication.mApi.isWXAppInstalled());
		// Returns without calling the listener, so no Failed callback follows when WeChat is not
		// installed.
		if (!MyApplication.mApi.isWXAppInstalled()) {
			Toast.makeText(mActivity, "您还未安装微信客户端！", Toast.LENGTH_SHORT).show();
			return;
		}
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "app_wechat";
		MyApplication.mApi.sendReq(req);
	}

	@Override
	public void onReq(BaseReq baseReq) {
		switch (baseReq.getType()) {
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp baseResp) {
		LogUtils.w(TAG, "wechat Error msg:" + baseResp.errStr + "Error Code=" + baseResp.errCode );
		switch (baseResp.errCode) {
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				listener.Failed();
				Toast.makeText(this, "拒绝授权", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				listener.Failed();
				Toast.makeText(this, "登录取消", Toast.LENGTH_SHORT).show();
				finish();
				break;
			// The success path does not call the listener; the result goes on through
			// getAccessToken with this code. The cast expects the SendAuth response that
			// loginWeixin's request produces.
			case BaseResp.ErrCode.ERR_OK:
				String code = ((SendAuth.Resp)baseResp).code;
				//获取access_token
				Log.w(TAG, "onResp: 获取access_token code"+code );
				SDKWrapper.getInstance().getAccessToken(code);
				finish();
				break;
			default:
				listener.Failed();
				Toast.makeText(this, "微信登录失败！", Toast.LENGTH_SHORT).show();
				finish();
				break;
		}
	}

}
