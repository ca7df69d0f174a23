/*
 * A one-method callback that the account dialogs carry and hand on when switching between screens.
 */
package com.zw.mylibrary.model;

public interface BtnClickLisListener {
    void onWechatBtnClick();
}
