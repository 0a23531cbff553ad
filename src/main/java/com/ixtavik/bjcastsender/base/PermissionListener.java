/*
 * Callback for BaseActivity permission requests: either all are granted, or the denied ones are
 * listed.
 */
package com.ixtavik.bjcastsender.base;

import java.util.List;

public interface PermissionListener {
    void onGranted();

    void onDenied(List<String> deniedPermissions);
}
