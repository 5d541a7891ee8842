package com.priterex.replaykit.interfaces;

/**
 * Answer to a runtime permission request: grant only when every asked permission is granted.
 */
public interface IPermissionRequestCallback {
    /**
     * This is also called at once, with no prompt, when nothing is missing.
     */
    void onPermissionGrant();

    void onPermissionDeny();
}
