/*
 * Callback through which PrivateService reports agreement or decline of its consent dialog.
 */
package com.zw.xiyou;

public interface TermsofServiceListener {
    void onAgree();
    void onCancel();
}
