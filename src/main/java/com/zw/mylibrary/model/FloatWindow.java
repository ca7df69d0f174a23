/*
 * A Service that, on creation, adds an overlay view to the window manager and lets the user drag
 * it by its icon. When the finger lifts, the view animates to the nearer left or right screen
 * edge. The touch handler and the animator share one LayoutParams object: each writes params.x
 * (the handler also writes params.y) and then pushes the change through updateViewLayout.
 * onDestroy calls stopFloatingWindow, which removes the view and stops the service.
 */
package com.zw.mylibrary.model;

import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zw.mylibrary.utils.LogUtils;
import com.zw.xiyou.R;

public class FloatWindow extends Service {
    private View mFloatingView;
    private WindowManager mWindowManager;
    //设置窗口贴合屏幕边缘距离
    private final int margin = 100;
    /**
     * Holds the overlay's current position, shared by the touch handler and the edge animation.
     */
    private WindowManager.LayoutParams params;
    private int screenWidth;
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it only runs when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LayoutInflater inflater = LayoutInflater.from(this);
        // 加载悬浮窗口布局
        mFloatingView = inflater.inflate(R.layout.floationg_view, null);

        // 配置窗口参数
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,  // 窗口宽度
                WindowManager.LayoutParams.WRAP_CONTENT,  // 窗口高度
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,  // 窗口类型
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,  // 窗口标志
                PixelFormat.TRANSLUCENT);  // 窗口透明度
        // With top-start gravity, x and y are pixel offsets from the top-left corner of the
        // screen.
        params.gravity = Gravity.TOP | Gravity.START;
        // 设置窗口位置
        params.x = 0;  // 窗口位置 x
        params.y = 100;  // 窗口位置 y

        // 获取窗口管理器
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        // The width is read once here, and both the drag clamping and the edge snapping use this
        // value.
        screenWidth = metrics.widthPixels;
        // 添加悬浮窗口
        mWindowManager.addView(mFloatingView, params);

        // 设置窗口点击事件监听器
        ImageView button1 = mFloatingView.findViewById(R.id.floating_icon_default);
        button1.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Records the window position and the raw touch point at press, so each
                        // move is measured from the start of the gesture.
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_UP:
                        // 判断悬浮按钮应该贴哪一边
                        if (params.x < screenWidth / 2) {
                            smoothMoveToEdge(0);
                        } else {
                            smoothMoveToEdge(screenWidth - mFloatingView.getWidth());
                        }
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // Raw coordinates are screen-based, so the delta stays correct even though
                        // the view moves under the finger.
                        int deltaX = (int) (event.getRawX() - initialTouchX);
                        int deltaY = (int) (event.getRawY() - initialTouchY);
                        params.x = initialX + deltaX;
                        params.y = initialY + deltaY;
                        // 限制窗口在屏幕边缘
                        if(params.x < margin){
                            params.x = 0;
                        }else if(params.x > screenWidth - mFloatingView.getWidth() - margin){
                            params.x = screenWidth - mFloatingView.getWidth();
                        }
                        mWindowManager.updateViewLayout(mFloatingView, params);
                        return true;
                }
                // Other actions, such as cancel, return false and do not trigger the edge snap.
                return false;
            }
        });
    }

    private void smoothMoveToEdge(int targetX) {
        // Animates from the current x to the target over 500 ms. Each frame writes params.x and
        // re-lays out the overlay.
        ValueAnimator animator = ValueAnimator.ofInt(params.x, targetX);
        animator.setDuration(500);
        animator.addUpdateListener(animation -> {
            params.x = (Integer) animation.getAnimatedValue();
            mWindowManager.updateViewLayout(mFloatingView, params);
        });
        animator.start();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.w("float", "悬浮窗关闭=======");
        stopFloatingWindow();
    }
    public void stopFloatingWindow() {
        // The null check skips removal when no view was created.
        if (mFloatingView != null) {
            mWindowManager.removeView(mFloatingView);
        }
        stopSelf();
    }

}
