package com.garnevel.core.litesignup.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garnevel.core.litesignup.LogoChoice
import com.garnevel.core.litesignup.R
import com.garnevel.core.litesignup.SignUpUiState
import com.garnevel.core.litesignup.SignUpViewModel
import com.garnevel.core.signupkit.ui.SuButtonKind
import com.garnevel.core.signupkit.ui.tag

/**
 * Camera, gallery and shop-photo actions come in as callbacks from the caller, while continue,
 * skip and initials go straight to the view model.
 */
@Composable
public fun LogoScreen(
  vm: SignUpViewModel,
  s: SignUpUiState,
  errorText: String?,
  onTake: () -> Unit,
  onPick: () -> Unit,
  onShopPhoto: () -> Unit,
) {
  val palette = localSignUpPalette.current
  val stages = stagesOf(s.step)
  SuScreen(
    stages = stages,
    onBack = vm::back,
    title = stringResource(R.string.lsu_logo_title),
    subtitle = stringResource(R.string.lsu_logo_sub),
    errorText = errorText,
    extendedFooter = {
      SuButton(
        text = stringResource(R.string.lsu_continue),
        onClick = vm::continueLogo,
        modifier = Modifier.tag("signupLogoContinue"),
      )
      SuButton(
        text = stringResource(R.string.lsu_logo_later),
        onClick = vm::skipLogo,
        modifier = Modifier.tag("signupLogoLater"),
        kind = SuButtonKind.Quiet,
      )
    },
  ) {
    // Each tile gets weight(1f), so the three share the row width equally.
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // Never drawn as selected and has no check mark; only the gallery and initials tiles reflect
      // s.logoChoice.
      SuTile(
        text = stringResource(R.string.lsu_logo_take),
        selected = false,
        onClick = onTake,
        modifier = Modifier.weight(1f).tag("signupLogoTake"),
        width = 112.dp,
        showCheck = false,
      ) {}
      SuTile(
        text = stringResource(R.string.lsu_logo_gallery),
        selected = s.logoChoice == LogoChoice.Photo,
        onClick = onPick,
        modifier = Modifier.weight(1f).tag("signupLogoGallery"),
        width = 112.dp,
      ) {}
      SuTile(
        text = stringResource(R.string.lsu_logo_make),
        selected = s.logoChoice == LogoChoice.Initials,
        onClick = vm::makeInitialsLogo,
        modifier = Modifier.weight(1f).tag("signupLogoMake"),
        width = 112.dp,
      ) {
        // Previews the initials logo built from the current shop name.
        InitialsLogo(s.shopName, 40.dp)
      }
    }
    SuCard(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp)) {
      // Palette and this scope are handed in explicitly.
      logoScreenCardContent(s, onShopPhoto, palette, vm, this)
    }
    KhaiDeliveryPreview(s)
  }
}
