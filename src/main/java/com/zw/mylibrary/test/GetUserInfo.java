/*
 * Callback that receives fetched account info text, or an empty string, with its token.
 */
package com.zw.mylibrary.test;

public interface GetUserInfo {
    void userData(String userInfo, String token);
}
