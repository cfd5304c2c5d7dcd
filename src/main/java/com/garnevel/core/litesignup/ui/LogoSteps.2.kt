package com.garnevel.core.litesignup.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.garnevel.core.litesignup.R
import com.garnevel.core.litesignup.SignUpUiState
import com.garnevel.core.litesignup.SignUpViewModel
import com.garnevel.core.litesignup.rememberThumbnail
import com.garnevel.core.liteui.LitePalette
import com.garnevel.core.signupkit.ui.tag

// Card content of the logo screen: the shop photo row with its preview and remove button.
@Composable
private fun ColumnScope.LogoScreenContent(
    state: SignUpUiState,
    model: SignUpViewModel,
    onPickShopPhoto: () -> Unit,
    palette: LitePalette,
) {
    // --- Front-of-the-shop photo ---------------------------------------
    val shopPhotoUpload = state.shopPhotoUpload
    // The subtitle changes once a photo has been picked, so it reflects whether an upload exists.
    SuRow(
        title = stringResource(R.string.lsu_logo_front),
        muted = stringResource(if (shopPhotoUpload == null) R.string.lsu_logo_front_sub else R.string.lsu_logo_front_added),
        onClick = onPickShopPhoto,
        modifier = Modifier.tag("signupShopPhoto"),
        leading = {
            val bmp by rememberThumbnail(shopPhotoUpload?.path, px = 200)
            Box(
                modifier = Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)).background(palette.light2),
                contentAlignment = Alignment.Center,
            ) {
                if (bmp != null) {
                    // Delegated properties cannot be smart-cast, so the null check above does not
                    // carry over and the value must be asserted again.
                    Image(bitmap = bmp!!, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    // This placeholder shows whenever no thumbnail bitmap is available, including
                    // while a photo is set.
                    Icon(Icons.Filled.Storefront, null, Modifier.size(24.dp), tint = palette.primaryDark)
                }
            }
        },
        trailing = if (shopPhotoUpload != null) {
            {
                val removeDesc = stringResource(R.string.lsu_remove)
                // Remembered per model so the click lambda keeps its identity across
                // recompositions.
                val clickModifier =
                    remember(model) { { model.removeShopPhoto() } }
                // Keyed on the text so a changed localized label rebuilds the semantics block.
                val accModifier =
                    remember<SemanticsPropertyReceiver.() -> Unit>(removeDesc) {
                        { contentDescription = removeDesc
                          role = Role.Button }
                    }
                // The 44dp box gives a larger tap target than the 20dp icon. The icon has no
                // description of its own because this box supplies the label and button role.
                Box(
                    modifier = Modifier.size(44.dp)
                        .clip(CircleShape)
                        .clickable(onClick = clickModifier)
                        .semantics(properties = accModifier)
                        .tag("signupShopPhotoRemove"),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Close, null, Modifier.size(20.dp), tint = su.muted) }
            }
        } else {
            // Without a photo there is nothing to remove, so no trailing control is shown.
            null
        },
    )
}
