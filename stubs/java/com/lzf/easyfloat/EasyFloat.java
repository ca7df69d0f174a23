/*
 * Stand-in for EasyFloat (com.lzf.easyfloat, not served by any registry): an in-app float window.
 * The layout is inflated over the activity (added to its window's decor view with WRAP_CONTENT, at
 * the location given, by translation), follows the finger when drag is enabled, settles on the
 * nearer side edge on release with SidePattern.RESULT_HORIZONTAL, and hands every touch to the
 * registered touch callback. One float at a time.
 */
package com.lzf.easyfloat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lzf.easyfloat.enums.SidePattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class EasyFloat {
    private static View floatView;

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static boolean isShow() {
        return floatView != null;
    }

    public static void dismiss() {
        if (floatView != null && floatView.getParent() instanceof ViewGroup) {
            ((ViewGroup) floatView.getParent()).removeView(floatView);
        }
        floatView = null;
    }

    public static View getFloatView() {
        return floatView;
    }

    public static class Builder {
        private final Activity activity;
        private int layoutId;
        private boolean dragEnable;
        private SidePattern sidePattern;
        private int x;
        private int y;
        private final FloatCallbacks.Builder callbacks = new FloatCallbacks.Builder();

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setLayout(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public Builder setDragEnable(boolean dragEnable) {
            this.dragEnable = dragEnable;
            return this;
        }

        public Builder setSidePattern(SidePattern sidePattern) {
            this.sidePattern = sidePattern;
            return this;
        }

        public Builder setLocation(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder registerCallback(Function1<FloatCallbacks.Builder, Unit> block) {
            block.invoke(callbacks);
            return this;
        }

        public void show() {
            dismiss();
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            View view = LayoutInflater.from(activity).inflate(layoutId, decor, false);
            view.setTranslationX(x);
            view.setTranslationY(y);
            view.setOnTouchListener(new View.OnTouchListener() {
                private float downRawX;
                private float downRawY;
                private float downX;
                private float downY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downRawX = event.getRawX();
                            downRawY = event.getRawY();
                            downX = v.getTranslationX();
                            downY = v.getTranslationY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (dragEnable) {
                                int maxY = Math.max(0, activity.getResources().getDisplayMetrics().heightPixels - v.getHeight());
                                v.setTranslationX(downX + event.getRawX() - downRawX);
                                v.setTranslationY(Math.min(maxY, Math.max(0, downY + event.getRawY() - downRawY)));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (sidePattern == SidePattern.RESULT_HORIZONTAL) {
                                // Nearer side edge: left x = 0, right x = screen width - view width.
                                int right = activity.getResources().getDisplayMetrics().widthPixels - v.getWidth();
                                v.setTranslationX(v.getTranslationX() * 2 < right ? 0 : right);
                            }
                            break;
                    }
                    if (callbacks.touchEvent != null) {
                        callbacks.touchEvent.invoke(v, event);
                    }
                    return true;
                }
            });
            decor.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            floatView = view;
        }
    }
}
