package com.garnevel.core.nativeauth

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds the callback Uri handed off by [ProviderReturnActivity], and exposes it as Compose state so
 * observers react as soon as it arrives. */
internal object ProviderReturn {
    /**
     * Null until a callback arrives; a newer callback overwrites any unread one.
     */
    var uri by mutableStateOf<Uri?>(null)
}
