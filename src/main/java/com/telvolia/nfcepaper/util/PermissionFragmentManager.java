package com.telvolia.nfcepaper.util;

/**
 * Tells the listening fragments that a permission they asked for has been granted.
 */
public class PermissionFragmentManager extends FragmentListenerManager<PermissionFragmentListener> {
    private static final PermissionFragmentManager instance = new PermissionFragmentManager();

    public static PermissionFragmentManager getInstance() {
        return instance;
    }

    private PermissionFragmentManager() {
    }

    public void onPermissionReturnResult() {
        for (PermissionFragmentListener listener : listeners) {
            listener.onPermissionReturnResult();
        }
    }
}
