package com.garnevel.build

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The resource apk made by aapt serves the tree's R.java ids: a pinned id reads back its text. */
@RunWith(RobolectricTestRunner::class)
class PinnedResourcesTest {
    @Test
    fun pinnedStringIdReadsItsText() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals(2131820841, com.garnevel.coffee.lite.R.string.app_name)
        assertEquals("app_name", context.resources.getResourceEntryName(com.garnevel.coffee.lite.R.string.app_name))
        assertEquals(true, context.getString(com.garnevel.coffee.lite.R.string.app_name).isNotBlank())
    }
}
