/*
 * Callback interface declaring one no-argument void method, switchAccount.
 */
package com.zw.mylibrary.model;

public interface SwitchAccount {
    void switchAccount();
}
