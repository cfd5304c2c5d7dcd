package com.garnevel.core.nativeauth

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * A tiny activity that receives the provider callback. It hands the Uri to [ProviderReturn] (same
 * process), re-opens the app's launch activity, and finishes.
 */
class ProviderReturnActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing intent or data stores null.
        ProviderReturn.uri = intent?.data
        // Clear-top with single-top reuses a running launch activity rather than stacking another.
        packageManager.getLaunchIntentForPackage(packageName)?.let { launch ->
            startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        }
        finish()
    }
}
