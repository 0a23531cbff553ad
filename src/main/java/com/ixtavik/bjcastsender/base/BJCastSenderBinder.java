/*
 * Binder whose only content is the public Context passed in at construction.
 */
package com.ixtavik.bjcastsender.base;

import android.content.Context;
import android.os.Binder;

public class BJCastSenderBinder extends Binder {
    public Context context;

    public BJCastSenderBinder(Context context) {
        this.context = context;
    }
}
