/*
 * Called by PermissionFragmentManager when a requested permission has been granted.
 */
package com.telvolia.nfcepaper.util;

public interface PermissionFragmentListener {
    void onPermissionReturnResult();
}
