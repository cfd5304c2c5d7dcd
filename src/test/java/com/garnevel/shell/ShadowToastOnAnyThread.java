package com.garnevel.shell;

import android.os.Looper;
import android.widget.Toast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Compose's test rule runs the composition's coroutines on an unconfined test dispatcher, so a
 * rememberCoroutineScope coroutine that a device resumes on its main thread after
 * withContext(Dispatchers.IO) may resume here on the IO thread, where a Toast finds no Looper and
 * throws (the sold-out sheet showed "Can't toast on a thread that has not called Looper.prepare()").
 * A toast made off a Looper thread takes the main looper, as it would have on the device.
 * Use with {@code @Config(shadows = ShadowToastOnAnyThread.class)}.
 */
@Implements(Toast.class)
public class ShadowToastOnAnyThread extends ShadowToast {
    @Implementation
    protected Looper getLooper(Looper looper) {
        if (looper != null) return looper;
        return Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
    }
}
