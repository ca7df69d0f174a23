/*
 * Callback for the outcome of the HotFixUtils update check.
 */
package com.zw.mylibrary.hotupdate;

public interface HotFixListener {
    void onSuccess();
    void onFailure();
}
