package com.mivetro.utilities;

import android.app.Activity;

/**
 * Told of the activity that ActivityFactory.createActivity started, once it is created.
 */
public interface ActivityFactoryListener {
    void created(Activity activity);
}
