/*
 * Wraps an Activity to drive the login dialog, WeChat authorization and a draggable floating
 * button. setParams hands the request URL and data to HttpUtils. showLoginView creates the
 * LoginView that wechatAuth later reuses, so wechatAuth only works after showLoginView.
 * showFloatWindow builds the floating button through EasyFloat on the UI thread: a touch makes it
 * opaque with the default icon, and a short tap opens a FloatWindowView for the user. Two seconds
 * after a release it fades to half alpha and shows the icon for the left edge, the right edge or
 * the middle. hideFloatWindow dismisses it, which also happens after an account switch.
 */
package com.zw.mylibrary.controller;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lzf.easyfloat.EasyFloat;
import com.lzf.easyfloat.enums.SidePattern;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.zw.mylibrary.model.BtnClickLisListener;
import com.zw.mylibrary.model.FloatWindowView;
import com.zw.mylibrary.model.GetUserIdListener;
import com.zw.mylibrary.model.LoginView;
import com.zw.mylibrary.utils.HttpUtils;
import com.zw.mylibrary.utils.LogUtils;
import com.zw.mylibrary.utils.UtilsBox;
import com.zw.xiyou.R;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.cocos2dx.javascript.SDKWrapper;

public class LoginFactory {
    /**
     * Set only by showLoginView; it stays null until then, which wechatAuth checks.
     */
    private LoginView dialog;
    private final Activity activity;


    public LoginFactory(Activity mActivity) {
        this.activity = mActivity;
    }

    /**
     * Passes the URL and data to HttpUtils' static setters; nothing is kept in this instance.
     */
    public void setParams(String authorizationUrl, HashMap<String, Object> data) {
        HttpUtils.setUrl(authorizationUrl);
        HttpUtils.setHashMap(data);
    }

    /**
     * Hands the activity to UtilsBox only; the activity field set by the constructor, which every
     * other method here uses, is not changed.
     */
    public void setActivity(Activity mActivity) {
        UtilsBox.setActivity(mActivity);
    }

    /**
     * Creates a new LoginView on each call and keeps it in dialog, replacing any earlier one.
     */
    public void showLoginView(BtnClickLisListener btnClickListener, GetUserIdListener getUserIdListener, IWXAPI wxapi) {
        dialog = new LoginView(activity);
        dialog.showLoginView(btnClickListener, getUserIdListener, wxapi);
    }

    public void showFloatWindow(String userId) {
        LogUtils.w("LoginFactory", "showFloatWindow: " + userId);
        // Everything below runs on the UI thread because it builds and shows a view through
        // EasyFloat.
        activity.runOnUiThread(() -> {
            int phoneHeight = UtilsBox.getPhoneHeight(activity);
            // The button starts at the left edge, halfway down the screen; for example, a 2400 px
            // tall screen gives y 1200.
            int initialY = phoneHeight / 2;

            // One main-thread handler is shared by the touch listener and the initial fade, so
            // removeCallbacks in ACTION_DOWN can cancel a pending fade posted by either.
            Handler handler = new Handler(Looper.getMainLooper());

            // 定义回调，用于设置透明度
            Runnable makeTransparent = () -> {
                // Runs two seconds after showing or after a release, picks one of the three icons
                // from where the view now sits, and dims it; it does nothing if the float window
                // is gone.
                View view = EasyFloat.getFloatView();
                if (view != null) {
                    // 检查位置并设置不同的背景
                    boolean isAtLeftBoundary = isAtLeftBoundary(view);
                    boolean isAtRightBoundary = isAtRightBoundary(view);

                    ImageView defaultIcon = view.findViewById(R.id.floating_icon_default);
                    ImageView leftIcon = view.findViewById(R.id.floating_icon_left);
                    ImageView rightIcon = view.findViewById(R.id.floating_icon_right);

                    if (isAtLeftBoundary) {
                        leftIcon.setVisibility(View.VISIBLE);
                        rightIcon.setVisibility(View.GONE);
                        defaultIcon.setVisibility(View.GONE);
                    } else if (isAtRightBoundary) {
                        leftIcon.setVisibility(View.GONE);
                        rightIcon.setVisibility(View.VISIBLE);
                        defaultIcon.setVisibility(View.GONE);
                    } else {
                        leftIcon.setVisibility(View.GONE);
                        rightIcon.setVisibility(View.GONE);
                        defaultIcon.setVisibility(View.VISIBLE);
                    }

                    // 设置透明度
                    view.setAlpha(0.5f);
                }
            };

            // A one-element array so the lambdas can change it; it is set while a tap is handled
            // and cleared 200 ms later so that repeated taps are dropped.
            final boolean[] isClicking = {false};

            EasyFloat.with(activity)
                    .setLayout(R.layout.floationg_view)
                    .setDragEnable(true)
                    .setSidePattern(SidePattern.RESULT_HORIZONTAL)
                    .setLocation(0, initialY)
                    .registerCallback(builder -> {
                        // The listener keeps its own start position and time between ACTION_DOWN
                        // and ACTION_UP.
                        builder.touchEvent(new Function2<View, MotionEvent, Unit>() {
                            private float initialTouchX;
                            private float initialTouchY;
                            private long initialTouchTime;

                            @Override
                            public Unit invoke(View view, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        // 记录触摸开始的时间和位置
                                        initialTouchX = event.getX();
                                        initialTouchY = event.getY();
                                        initialTouchTime = event.getEventTime();
                                        // 取消原有的透明度回调
                                        handler.removeCallbacks(makeTransparent);
                                        // 设置悬浮窗为不透明
                                        view.setAlpha(1.0f);
                                        // While touched, the button goes back to the opaque
                                        // default icon, undoing whichever edge icon the fade
                                        // chose.
                                        ImageView defaultIcon = view.findViewById(R.id.floating_icon_default);
                                        ImageView leftIcon = view.findViewById(R.id.floating_icon_left);
                                        ImageView rightIcon = view.findViewById(R.id.floating_icon_right);

                                        defaultIcon.setVisibility(View.VISIBLE);
                                        leftIcon.setVisibility(View.GONE);
                                        rightIcon.setVisibility(View.GONE);
                                        break;

                                    case MotionEvent.ACTION_UP:
                                        // 获取触摸时间和位置
                                        float finalX = event.getX();
                                        float finalY = event.getY();
                                        // A tap needs less than 10 px of movement on both axes and
                                        // less than 200 ms: down at (40,50) t=1000 and up at
                                        // (45,52) t=1150 counts, while up at t=1250 or at x=52
                                        // does not.
                                        long finalTouchTime = event.getEventTime();

                                        // 判断触摸时间和移动距离，确保是点击事件
                                        if (Math.abs(finalX - initialTouchX) < 10 && Math.abs(finalY - initialTouchY) < 10 && (finalTouchTime - initialTouchTime) < 200) {
                                            // 只有当未执行点击动作时才执行
                                            if (!isClicking[0]) {
                                                isClicking[0] = true;
                                                // The callback switches the account through
                                                // SDKWrapper and then hides this floating button.
                                                new FloatWindowView(activity).showFloatWindow(userId, () -> {
                                                    LogUtils.w("------", "切换账号按钮点击");
                                                    SDKWrapper.getInstance().switchAccount();
                                                    hideFloatWindow();
                                                });
                                                // 防止抖动导致多次触发
                                                handler.postDelayed(() -> isClicking[0] = false, 200);
                                            }
                                        }

                                        // 触摸事件结束时，恢复透明度
                                        handler.postDelayed(makeTransparent, 2000);
                                        // The fade is posted on every release, whether tap or
                                        // drag, and the next ACTION_DOWN cancels it again.
                                        break;
                                }
                                return Unit.INSTANCE;
                            }
                        });
                        return null;
                    }).show();

            // This is the first fade after the window appears; a touch before then cancels it.
            handler.postDelayed(makeTransparent, 2000);

        });
    }

    /**
     * True when the view's left edge is within 10 px of the screen's left side, such as x 0 after
     * snapping left.
     */
    private boolean isAtLeftBoundary(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[0] <= 10;  // 边界检测，你可以根据实际情况调整数值
    }

    /**
     * True when the view is within 10 px of the rightmost position it can take: on a 1080 px wide
     * screen with a 120 px view, x 950 or more counts.
     */
    private boolean isAtRightBoundary(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[0] >= (UtilsBox.getPhoneWidth(activity) - view.getWidth() - 10); // 同样的边界检测
    }



    /**
     * Checks isShow first, so calling this when nothing is shown does nothing.
     */
    public void hideFloatWindow() {
        if (EasyFloat.isShow()) {
            EasyFloat.dismiss();
        }
    }

    /**
     * Forwards to the LoginView from showLoginView; if none exists, it only logs.
     */
    public void wechatAuth(HashMap<String, Object> data) {
        if (dialog != null) {
            dialog.WechatAuth(activity, data);
        } else {
            LogUtils.w("--------", "微信Auth LoginView 为空");
        }
    }

    public void showPayView(String payType, Activity mActivity) {
    }

}
