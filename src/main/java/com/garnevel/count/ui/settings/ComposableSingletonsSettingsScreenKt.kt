/*
 * Holds the settings screen's fixed UI content as composable lambda values: the title, the back
 * icon, the button labels and the reset-confirmation dialog text. Each lambda is created once on
 * this object and reused wherever it is passed.
 */
package com.garnevel.count.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Composable lambdas for the settings screen, hoisted into `val`s.
 */
internal object ComposableSingletonsSettingsScreenKt {

    val settingsTitle: @Composable () -> Unit = {
        Text("Settings", fontWeight = FontWeight.Bold)
    }

    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }

    /**
     * The RowScope receiver matches the content slot type of Material3 buttons, so these label
     * lambdas can be passed there directly.
     */
    val saveLabel: @Composable RowScope.() -> Unit = {
        Text("Save")
    }

    val resetDefaultUrlLabel: @Composable RowScope.() -> Unit = {
        Text("Reset to default URL")
    }

    /**
     * The text color is read from MaterialTheme at composition, so this destructive label follows
     * the current theme's error color.
     */
    val resetDeviceLabel: @Composable RowScope.() -> Unit = {
        Text("Reset device (re-provision)", color = MaterialTheme.colorScheme.error)
    }

    val resetDialogTitle: @Composable () -> Unit = {
        Text("Reset device?")
    }

    /**
     * The two literals are joined with a space after "provisioning." so they display as one
     * paragraph.
     */
    val resetDialogText: @Composable () -> Unit = {
        Text(
            "This clears the saved credentials and returns to provisioning. " +
                "Queued counts not yet synced will be lost.",
        )
    }

    val resetLabel: @Composable RowScope.() -> Unit = {
        Text("Reset")
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
