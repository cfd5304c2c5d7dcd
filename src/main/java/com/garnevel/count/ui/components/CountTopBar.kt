/*
 * Renders the count app's top bar: the title, a subtitle built from store and staff, the outbox
 * sync state, an account chip and an overflow menu. Update state comes from the optional
 * controller's pending manifest flow, collected with the lifecycle. Two saveable flags link the
 * menu items to the update sheet and the update dialog. The menu is rebuilt on each recomposition
 * from the manifest and the controller's self-update setting.
 */
package com.garnevel.count.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.appupdate.UpdateManifest
import com.garnevel.core.appupdate.ui.UpdateSheet
import com.garnevel.core.designsystem.components.KhaiDAccount
import com.garnevel.core.designsystem.components.KhaiDMenuItem
import com.garnevel.core.designsystem.components.KhaiDTopBar
import com.garnevel.core.designsystem.components.KhaiDSyncState
import com.garnevel.core.designsystem.icons.KhaiDIcons
import com.garnevel.count.R
import com.garnevel.core.designsystem.R as DesignR

/**
 * The count app's branded top bar.
 *
 * - The account chip + overflow menu comes from the shared [KhaiDTopBar]; the
 *   pending outbox count is shown through its [KhaiDSyncState].
 *
 * - When [updateController] is `null` no update sheet or update dialog is shown.
 *
 * - The update actions are hidden when [UpdateController.selfUpdates] is false.
 *
 * The overflow menu adds a "Check for updates" item that opens [CountUpdateDialog].
 * Without a controller the item is still listed, but nothing opens.
 */
@Composable
fun CountTopBar(
    storeName: String,
    staffName: String,
    pendingOutboxCount: Long,
    updateController: UpdateController?,
    onSwitchStaff: () -> Unit,
    onOpenSettings: () -> Unit,
    onSignOut: () -> Unit,
) {
    // With no controller, a remembered state that is always null stands in. That means the
    // update-ready item and the account dot never appear.
    val manifest by
        updateController?.pendingManifest?.collectAsStateWithLifecycle()
            ?: remember { mutableStateOf<UpdateManifest?>(null) }
    // Saveable, so an open sheet or dialog stays open after a configuration change.
    var showUpdateSheet by rememberSaveable { mutableStateOf(false) }
    var showUpdateDialog by rememberSaveable { mutableStateOf(false) }

    // The fallback name is used everywhere the staff name appears: the subtitle, the account name
    // and the initials.
    val effectiveStaff = staffName.ifBlank { stringResource(R.string.session_unattributed) }
    // Splits on single spaces and drops the empty pieces that double spaces leave. "ana  de souza"
    // gives "AD" and "Ana" gives "A". The last take(2) is needed because uppercase() can return
    // more than one character.
    val initials =
        effectiveStaff
            .split(' ')
            .filter { it.isNotBlank() }
            .take(2)
            .joinToString("") { word -> word.first().uppercase() }
            .take(2)

    // Menu order: update-ready (only when a manifest is pending), check for updates, switch staff,
    // settings, sign out.
    val menuItems =
        buildList {
            // The !! is needed because a delegated property can't be smart-cast after the null
            // check.
            if (manifest != null) {
                add(
                    KhaiDMenuItem(
                        label = stringResource(DesignR.string.khaid_update_ready, manifest!!.versionName),
                        icon = KhaiDIcons.update,
                        showUpdateDot = true,
                        onClick = { showUpdateSheet = true },
                    ),
                )
            }

            // Hidden only when a controller reports that the app doesn't update itself.
            val selfUpdates = updateController?.selfUpdates ?: true
            // An update-ready entry can still be listed while this entry is hidden.
            if (selfUpdates) {
                add(
                    KhaiDMenuItem(
                        label = stringResource(DesignR.string.khaid_check_for_updates),
                        icon = KhaiDIcons.refresh,
                        onClick = { showUpdateDialog = true },
                    ),
                )
            }

            add(
                KhaiDMenuItem(
                    label = stringResource(DesignR.string.khaid_switch_staff),
                    icon = KhaiDIcons.lock,
                    onClick = onSwitchStaff,
                ),
            )
            add(
                KhaiDMenuItem(
                    label = stringResource(DesignR.string.khaid_settings),
                    icon = KhaiDIcons.sliders,
                    onClick = onOpenSettings,
                    testTag = "settingsLink",
                ),
            )
            add(
                KhaiDMenuItem(
                    label = stringResource(DesignR.string.khaid_sign_out),
                    icon = KhaiDIcons.logout,
                    onClick = onSignOut,
                ),
            )
        }

    // The subtitle keeps only the non-blank parts, so an empty store name leaves just the staff
    // name.
    KhaiDTopBar(
        appMark = painterResource(R.drawable.khaid_app_mark),
        title = stringResource(R.string.launcher_label),
        subtitle = listOf(storeName, effectiveStaff).filter { it.isNotBlank() }.joinToString(" . "),
        sync =
            if (pendingOutboxCount > 0) {
                // Counts above Int range are clamped, so 3,000,000,000 shows as 2,147,483,647.
                KhaiDSyncState.Pending(pendingOutboxCount.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            } else {
                // A count of zero or below counts as synced.
                KhaiDSyncState.Synced
            },
        account =
            KhaiDAccount(
                name = effectiveStaff,
                subtitle = storeName,
                initials = initials,
                updateReady = manifest != null,
            ),
        menu = menuItems,
    )

    // The sheet needs both the flag and a controller, and dismissing it clears the flag.
    if (showUpdateSheet && updateController != null) {
        UpdateSheet(
            controller = updateController,
            onDismiss = { showUpdateSheet = false },
        )
    }

    // The dialog stays composed whenever there is a controller, and the open parameter controls
    // whether it shows.
    if (updateController != null) {
        CountUpdateDialog(
            controller = updateController,
            open = showUpdateDialog,
            onDismissRequest = { showUpdateDialog = false },
        )
    }
}
