/*
 * Callback interface declaring two no-argument void methods: Success and Fail.
 */
package com.zw.mylibrary.model;

public interface UpdatePas {
    void Success();
    void Fail();
}
