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
            // Each test's application is a fresh process: an instance left from an earlier test
            // listens to that application's network callbacks and keeps its database, so it goes.
            if (WorkManagerImpl.isInitialized()
                    && WorkManagerImpl.getInstance().getApplicationContext() != context.getApplicationContext()) {
                WorkManagerImpl.setDelegate(null);
                try {
                    java.lang.reflect.Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
                    instance.setAccessible(true);
                    instance.set(null, null);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (!WorkManagerImpl.isInitialized()) {
                WorkManagerImpl.initialize(context.getApplicationContext(), new Configuration.Builder().build());
            }
        }
        return WorkManagerImpl.getInstance();
    }
}
