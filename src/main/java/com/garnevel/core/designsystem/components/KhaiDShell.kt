/*
 * Shared Compose pieces for an app shell: a top bar, a bottom navigation bar, a bottom dock row
 * and two large buttons. Callers pass in plain models (KhaiDSyncState, KhaiDAccount,
 * KhaiDMenuItem, KhaiDNavItem) and these composables only lay them out and forward clicks. The
 * only state kept here is whether the account menu is open, held inside KhaiDAccountButton. Colors
 * come from MaterialTheme and from KhaiDTheme.hue, which is why the previews at the end wrap each
 * bar in KhaiDTheme.
 */
package com.garnevel.core.designsystem.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cached
import androidx.compose.material.icons.outlined.Inventory
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.PeopleAlt
import androidx.compose.material.icons.outlined.SavedSearch
import androidx.compose.material.icons.outlined.SystemUpdateAlt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevel.core.designsystem.R
import com.garnevel.core.designsystem.theme.KhaiDApp
import com.garnevel.core.designsystem.theme.KhaiDTheme

/**
 * The account avatar's click target carries this tag. It is internal, so tests in this module can
 * use it but other modules cannot see it.
 */
internal const val KHAID_ACCOUNT_TEST_TAG = "khaidAccount"

/**
 * Adds a testTag only when a tag is given, so menu and nav items built without one get no tag at
 * all. A null tag returns the receiver unchanged.
 */
private fun Modifier.optionalTestTag(tag: String?): Modifier =
    if (tag == null) this else this.testTag(tag)

/**
 * Builds one row: app mark, then title and subtitle, then the optional badge, then the sync pill
 * and the account button, with a divider below. The account menu's open state lives in the nested
 * KhaiDAccountButton, so this bar keeps no state.
 */
@Composable
fun KhaiDTopBar(
    appMark: Painter,
    title: String,
    subtitle: String,
    sync: KhaiDSyncState,
    account: KhaiDAccount,
    menu: List<KhaiDMenuItem>,
    modifier: Modifier = Modifier,
    badge: (@Composable () -> Unit)? = null,
) {
    // The caller's modifier is applied first, and the surface background then fills the whole
    // column, divider area included.
    Column(modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)) {
        // windowInsetsPadding comes before height, so the row's total height is the status-bar
        // inset plus 63dp. With a 24dp inset, the row is 87dp tall. The end padding is only 6dp
        // because the 44dp account target already leaves 5dp around its 34dp circle.
        Row(
            Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.statusBars)
                .height(63.dp)
                .padding(start = 16.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The content description is null, so accessibility services treat the mark as
            // decoration.
            Image(
                painter = appMark,
                contentDescription = null,
                modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)),
            )
            // weight(1f) gives the text column whatever width is left after the fixed-size items.
            // A long title is then cut with an ellipsis instead of pushing the pill and the
            // account button off screen.
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 17.sp,
                    lineHeight = 22.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // When badge is null nothing is emitted, so no extra 12dp gap appears.
            badge?.invoke()
            KhaiDSyncPill(sync)
            KhaiDAccountButton(account, menu)
        }
        HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outlineVariant)
    }
}

/**
 * Chooses background, text tone, dot color and label from the state, then draws a rounded pill.
 */
@Composable
fun KhaiDSyncPill(state: KhaiDSyncState, modifier: Modifier = Modifier) {
    // These four vals are declared without a value and set exactly once in each branch. The when
    // must therefore cover every KhaiDSyncState case for them to be definitely assigned, and a new
    // state will not compile until it gets a branch.
    val bg: Color
    val tone: Color
    val dot: Color
    val label: String
    when (state) {
        KhaiDSyncState.Synced -> {
            bg = Color(0xFFE6F4EA)
            tone = Color(0xFF15803D)
            dot = Color(0xFF16A34A)
            label = stringResource(R.string.khaid_synced)
        }
        is KhaiDSyncState.Pending -> {
            bg = Color(0xFFFFF1D6)
            tone = Color(0xFFB45309)
            dot = Color(0xFFFFAB00)
            // The pending count is passed as the format argument of khaid_to_send. Pending(2) from
            // the preview formats the number 2 into the label.
            label = stringResource(R.string.khaid_to_send, state.count)
        }
        KhaiDSyncState.Offline -> {
            bg = Color(0xFFEEF1F0)
            // Only the offline text tone follows the theme; the other colors in all three branches
            // are fixed values.
            tone = MaterialTheme.colorScheme.onSurfaceVariant
            dot = Color(0xFF9AA7A1)
            label = stringResource(R.string.khaid_offline)
        }
    }
    // A corner radius of 14dp is half the 28dp height, so both ends of the pill are fully round
    // whatever the label's width.
    Row(
        modifier
            .height(28.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(bg)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(Modifier.size(8.dp).background(dot, CircleShape))
        Text(label, color = tone, fontSize = 12.sp, lineHeight = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * Shows a circular avatar that opens a dropdown with the account name and subtitle, followed by
 * one row per menu item.
 */
@Composable
fun KhaiDAccountButton(
    account: KhaiDAccount,
    menu: List<KhaiDMenuItem>,
    modifier: Modifier = Modifier,
) {
    // The flag uses remember rather than rememberSaveable, so an open menu closes when the
    // composition is recreated, for example on a configuration change.
    var open by remember { mutableStateOf(false) }

    // The DropdownMenu is a child of this Box, so it is positioned against the avatar button.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // The 44dp circle is the touch target and ripple shape, and the visible 34dp avatar sits
        // centered inside it. The click only sets open to true; closing happens through dismiss or
        // item clicks.
        Box(
            Modifier
                .size(44.dp)
                .clip(CircleShape)
                .clickable(role = Role.Button, onClick = { open = true })
                .testTag(KHAID_ACCOUNT_TEST_TAG),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .size(34.dp)
                    .background(KhaiDTheme.hue.container, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // An icon takes priority. Icon returns Unit, never null, so the Text after ?: runs
                // only when account.icon is null. A null initials value then shows empty text.
                account.icon?.let {
                    Icon(it, null, Modifier.size(18.dp), tint = KhaiDTheme.hue.onContainer)
                } ?: Text(
                    account.initials.orEmpty(),
                    color = KhaiDTheme.hue.onContainer,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
            // The dot is aligned top-end of the 44dp box and inset 5dp, matching the avatar's
            // margin, so it overlaps the avatar's corner. Its 2dp surface-colored border separates
            // it from the avatar.
            if (account.updateReady) {
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(end = 5.dp, top = 5.dp)
                        .size(11.dp)
                        .background(Color(0xFFFFAB00), CircleShape)
                        .border(2.dp, MaterialTheme.colorScheme.surface, CircleShape),
                )
            }
        }

        // testTagsAsResourceId is set on the menu itself because it opens in a separate popup.
        // This makes the items' test tags visible as resource ids to UI Automator.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier
                .width(240.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surface)
                .semantics { testTagsAsResourceId = true },
        ) {
            // This header is plain text, not a menu item, so it cannot be clicked and is not
            // included in menu item focus.
            Column(Modifier.padding(start = 14.dp, top = 4.dp, end = 14.dp, bottom = 8.dp)) {
                Text(
                    account.name,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    account.subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Each click closes the menu first and then runs the item's action. An action that
            // opens another dialog therefore starts with the menu already closed.
            menu.forEach { item ->
                DropdownMenuItem(
                    text = {
                        Text(
                            item.label,
                            Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 14.sp,
                        )
                    },
                    onClick = {
                        open = false
                        item.onClick()
                    },
                    leadingIcon = {
                        Icon(
                            item.icon,
                            null,
                            Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    },
                    trailingIcon = if (item.showUpdateDot) {
                        {
                            // The dot is drawn only when showUpdateDot is set.
                            Box(
                                Modifier
                                    .size(8.dp)
                                    .background(Color(0xFFFFAB00), CircleShape),
                            )
                        }
                    } else {
                        // A null trailingIcon means the item reserves no trailing slot.
                        null
                    },
                    enabled = item.enabled,
                    modifier = Modifier
                        .height(44.dp)
                        .optionalTestTag(item.testTag),
                    contentPadding = PaddingValues(horizontal = 14.dp),
                )
            }
        }
    }
}

/**
 * Draws a divider above a Material 3 navigation bar with one item per entry. Selection and clicks
 * are passed straight through from each KhaiDNavItem, so the caller owns which item is selected.
 */
@Composable
fun KhaiDBottomBar(items: List<KhaiDNavItem>, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)) {
        HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outlineVariant)
        // WindowInsets(left = 0.dp) leaves every side at zero, so the bar adds no system-bar
        // padding of its own and stays exactly 79dp tall. Any navigation-bar inset has to be
        // handled by the caller.
        NavigationBar(
            Modifier.fillMaxWidth().height(79.dp),
            containerColor = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp,
            windowInsets = WindowInsets(left = 0.dp),
        ) {
            // A selected item's label is bold and the others are medium. The indicator pill and
            // the selected icon use the app hue from KhaiDTheme.
            items.forEach { item ->
                NavigationBarItem(
                    selected = item.selected,
                    onClick = item.onClick,
                    enabled = item.enabled,
                    icon = { Icon(item.icon, null, Modifier.size(22.dp)) },
                    label = {
                        Text(
                            item.label,
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                            fontWeight = if (item.selected) FontWeight.Bold else FontWeight.Medium,
                            maxLines = 1,
                        )
                    },
                    alwaysShowLabel = true,
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = KhaiDTheme.hue.onContainer,
                        selectedTextColor = MaterialTheme.colorScheme.onSurface,
                        indicatorColor = KhaiDTheme.hue.container,
                        unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                    modifier = Modifier.optionalTestTag(item.testTag),
                )
            }
        }
    }
}

/**
 * A full-width bottom area with a divider and a padded row for caller content. Children are spaced
 * 10dp apart and can use RowScope modifiers such as weight to share the width.
 */
@Composable
fun KhaiDDock(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    Column(modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)) {
        HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outlineVariant)
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}

/**
 * A 56dp-tall filled button with an optional leading icon.
 */
@Composable
fun KhaiDPrimaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: ImageVector? = null,
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(56.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        contentPadding = PaddingValues(horizontal = 20.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
        ),
    ) {
        // The icon and its 10dp spacer are added together, so a button without an icon has no
        // leading gap.
        leadingIcon?.let {
            Icon(it, null, Modifier.size(22.dp))
            Spacer(Modifier.width(10.dp))
        }
        // Color.Unspecified lets the text take the button's content color, which also switches to
        // the disabled color when enabled is false.
        Text(label, color = Color.Unspecified, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun KhaiDOutlineButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: ImageVector? = null,
) {
    // The default outlined border is copied with only the brush replaced. It keeps the stroke
    // width Material chooses for the current enabled state and draws it in outlineVariant.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(56.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        contentPadding = PaddingValues(horizontal = 20.dp),
        border = ButtonDefaults.outlinedButtonBorder(enabled).copy(
            brush = SolidColor(MaterialTheme.colorScheme.outlineVariant),
        ),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
        ),
    ) {
        leadingIcon?.let {
            // The icon is tinted primary while the label uses onSurface, so only the icon carries
            // the accent color.
            Icon(it, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(8.dp))
        }
        Text(label, color = Color.Unspecified, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Shows the top bar under the Count app theme with a pending count of 2 and the update dot turned
 * on, on both the avatar and one menu item.
 */
@Preview
@Composable
private fun KhaiDTopBarPreview() = KhaiDTheme(app = KhaiDApp.Count) {
    KhaiDTopBar(
        appMark = painterResource(R.drawable.khaid_line_count),
        title = stringResource(R.string.app_name_count),
        subtitle = "Cửa hàng mẫu",
        sync = KhaiDSyncState.Pending(2),
        account = KhaiDAccount("NV", "Nhân viên", "Quản lý · Sẵn sàng", updateReady = true),
        menu = listOf(
            KhaiDMenuItem("Tải lại menu", Icons.Outlined.Cached, {}),
            KhaiDMenuItem("Cập nhật phần mềm", Icons.Outlined.SystemUpdateAlt, {}, showUpdateDot = true),
            KhaiDMenuItem("Đăng xuất", Icons.Outlined.Logout, {}),
        ),
    )
}

/**
 * Shows the bottom bar under the Receive theme with the middle item selected.
 */
@Preview
@Composable
private fun KhaiDBottomBarPreview() = KhaiDTheme(app = KhaiDApp.Receive) {
    KhaiDBottomBar(
        items = listOf(
            KhaiDNavItem("Sản phẩm", Icons.Outlined.Inventory, selected = false, onClick = {}),
            KhaiDNavItem("Nhập hàng", Icons.Outlined.SavedSearch, selected = true, onClick = {}),
            KhaiDNavItem("NCC", Icons.Outlined.PeopleAlt, selected = false, onClick = {}),
        ),
    )
}
