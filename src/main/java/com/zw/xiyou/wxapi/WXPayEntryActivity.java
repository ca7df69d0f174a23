/*
 * Receives WeChat payment results. WeChat starts this activity, and onCreate passes the intent to
 * the shared MyApplication.mApi, which calls onResp. For pay responses the code is reported to
 * SDKWrapper.isPaySuccess, with true only for ERR_OK, and the activity then closes. initWeiXin
 * creates and registers an API object with the given id.
 */
package com.zw.xiyou.wxapi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zw.mylibrary.utils.LogUtils;
import com.zw.xiyou.GamePayView;
import com.zw.xiyou.MyApplication;

import org.cocos2dx.javascript.SDKWrapper;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	private static final String TAG = "WXPayEntryActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.mApi.handleIntent(getIntent(), this);
	}
	/**
	 * 初始化微信相应
	 * @param mContext 上下文
	 * @param app_id 在微信开放平台申请的微信的AppID
	 * @return iwxapi
	 */
	public static IWXAPI initWeiXin(Context mContext, String app_id) {
		// An empty id only shows a toast; creation and registration still go ahead.
		if (TextUtils.isEmpty(app_id))
			Toast.makeText(mContext.getApplicationContext(), "app_id 不能为空", Toast.LENGTH_SHORT).show();

		IWXAPI iwxapi = WXAPIFactory.createWXAPI(mContext, app_id, true);
		iwxapi.registerApp(app_id);		//将应用的appid注册到微信
		Log.w(TAG, "initWeiXin: 微信支付初始化和注册======"+iwxapi.toString() );
		return iwxapi;
	}

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		Log.w(TAG, "onResp:==errcode=="+resp.errCode );

		// Responses of any other type are only logged, and the activity is not finished for them.
		if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				Toast.makeText(WXPayEntryActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
				// wechatPaySel is cleared on success and on cancel, but left unchanged for
				// ERR_COMM and other codes.
				GamePayView.getInstance().wechatPaySel=false;
				SDKWrapper.getInstance().isPaySuccess(true);//调用充值成功接口
				LogUtils.d(TAG, "onResp: resp.errCode = 0   支付成功");
				break;
			case BaseResp.ErrCode.ERR_COMM:
				Toast.makeText(WXPayEntryActivity.this, "支付错误"+resp.errCode, Toast.LENGTH_SHORT).show();
				SDKWrapper.getInstance().isPaySuccess(false);//调用充值失败接口
				LogUtils.d(TAG, "onResp: resp.errCode = -1  支付错误");
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				LogUtils.d(TAG, "onResp: resp.errCode = -2  用户取消");
				GamePayView.getInstance().wechatPaySel=false;
				SDKWrapper.getInstance().isPaySuccess(false);//调用充值失败接口
				Toast.makeText(WXPayEntryActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				// Any other code is reported as a failure without a toast.
				SDKWrapper.getInstance().isPaySuccess(false);//调用充值失败接口
				break;
			}
			// Runs after every pay result, once the SDKWrapper call has been made.
			finish();
		}
	}
}
