package com.garnevel.shell;

import android.content.Context;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * On a device, WorkManager is initialised by androidx.startup's provider before Application.onCreate;
 * Robolectric starts no manifest providers, so the first getInstance initialises it the same way.
 * Use with {@code @Config(shadows = ShadowWorkManagerImpl.class, instrumentedPackages = "androidx.work.impl")}.
 */
@Implements(WorkManagerImpl.class)
public class ShadowWorkManagerImpl {
    @Implementation
    public static WorkManagerImpl getInstance(Context context) {
        synchronized (ShadowWorkManagerImpl.class) {
            if (!WorkManagerImpl.isInitialized()) {
                WorkManagerImpl.initialize(context.getApplicationContext(), new Configuration.Builder().build());
            }
        }
        return WorkManagerImpl.getInstance();
    }
}
