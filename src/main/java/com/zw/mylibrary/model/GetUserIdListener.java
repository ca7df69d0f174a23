/*
 * Delivers a login user ID string to the caller through getUserId.
 */
package com.zw.mylibrary.model;

/**
 * 通过接口回调的形式获取登录ID
 */
public interface GetUserIdListener {

    void getUserId(String userId);
}
