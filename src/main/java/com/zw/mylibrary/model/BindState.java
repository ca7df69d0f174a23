/*
 * Declares a single no-argument callback, bindState, for implementers to supply.
 */
package com.zw.mylibrary.model;

public interface BindState {
    void bindState();
}
