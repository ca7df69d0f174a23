/*
 * Declares one no-argument callback, Failed, for implementers to handle.
 */
package com.zw.xiyou;

public interface WechatLoginState {
    void Failed();
}
