/*
 * Builds the sign-up screens where a shop picks and fits its logo. The logo step shows camera,
 * gallery and initials tiles, a front-of-shop photo row and a live preview card. The fit step lets
 * the user zoom and pan the picked picture inside a circle over a chosen background colour.
 * Choices go out through SignUpViewModel calls and come back in through SignUpUiState, so the
 * composables keep only short-lived view state. In the fit step, zoom and pan live in three
 * MutableFloatStates that the frame's pointer handler, the zoom slider, the framed preview and
 * three smaller size previews all share, and they go to onUse along with the background as an ARGB
 * integer.
 */
package com.garnevel.core.litesignup.ui

import com.garnevel.core.liteui.LiteType
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.liteonline.ShopPictureMath
import com.garnevel.core.litesignup.LogoChoice
import com.garnevel.core.litesignup.R
import com.garnevel.core.litesignup.SignUpStep
import com.garnevel.core.litesignup.SignUpUiState
import com.garnevel.core.litesignup.SignUpViewModel
import com.garnevel.core.litesignup.rememberThumbnail
import com.garnevel.core.liteui.LitePalette
import com.garnevel.core.signupkit.ui.SuButtonKind
import com.garnevel.core.signupkit.ui.Text
import com.garnevel.core.signupkit.ui.tag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Optional composable slot, looked up statically; when nothing provides it the value is null, so a
 * reader gets no content rather than a default one.
 */
internal val LocalSignUpNotice =
    staticCompositionLocalOf<(@Composable () -> Unit)?> { null }

/** Swatch colours for the logo background. */
fun logoBackgrounds(p: LitePalette): List<Color> =
    listOf(Color.White, p.primary, Color(0xFF141A24), Color(0xFFFFF4E0), p.light2)

/** Circle showing the shop's initials on the primary colour. */
@Composable
internal fun InitialsLogo(shopName: String, size: Dp, modifier: Modifier = Modifier) {
    // Font and line height scale with the circle: at 40.dp the initials use 15.2sp on a 16.8sp
    // line, and at 58.dp about 22sp on 24.4sp.
    val p = LocalSignUpPalette.current
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(p.primary),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps long initials from wrapping inside the fixed circle, and the Box
        // alignment centres them.
        Text(
            ShopPictureMath.initials(shopName),
            color = Color.White,
            maxLines = 1,
            style = LiteType.rowTitle.copy(fontSize = (size.value * 0.38f).sp, lineHeight = (size.value * 0.42f).sp),
        )
    }
}

/** Shop logo preview circle: the picked photo, else the initials. */
@Composable
private fun LogoCircle(state: SignUpUiState, size: Dp) {
    // The thumbnail of the logo upload is requested at 320 px whatever the current choice; it
    // stays null until it loads, or when there is no upload.
    val thumb = rememberThumbnail(state.logoUpload?.path, 320).value
    // Both checks are needed: a Photo choice whose thumbnail is still loading falls through to the
    // initials, and so does any other choice that still has an old upload.
    if (state.logoChoice == LogoChoice.Photo && thumb != null) {
        Image(
            bitmap = thumb,
            contentDescription = null,
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .border(1.dp, LiteType.rowLine, CircleShape),
            contentScale = ContentScale.Crop,
        )
    } else {
        InitialsLogo(state.shopName, size)
    }
}

/**
 * Loads the picture at path on the IO dispatcher and starts again whenever path changes; the state
 * reads null before the first load finishes and whenever path is null.
 */
@Composable
internal fun rememberPictureFile(path: String?) =
    produceState<ImageBitmap?>(initialValue = null, path) {
        value = path?.let { withContext(Dispatchers.IO) { loadPictureBitmap(it) } }
    }


@Composable
public fun LogoScreen(
  vm: SignUpViewModel,
  s: SignUpUiState,
  errorText: String?,
  onTake: () -> Unit,
  onPick: () -> Unit,
  onShopPhoto: () -> Unit,
) {
  val palette = LocalSignUpPalette.current
  // The stage indicator comes from the current step in the state, whereas the fit screen always
  // passes SignUpStep.FitLogo.
  val stages = stagesOf(s.step)
  SuScreen(
    stages = stages,
    onBack = vm::back,
    title = stringResource(R.string.lsu_logo_title),
    subtitle = stringResource(R.string.lsu_logo_sub),
    errorText = errorText,
    primary = {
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
    // Three tiles, each weighted 1f with the same 112.dp height, share the row equally after the
    // 10.dp gaps.
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // The camera tile is never shown as picked and has no tick; only the gallery and initials
      // tiles follow logoChoice.
      SuTile(
        label = stringResource(R.string.lsu_logo_take),
        picked = false,
        onClick = onTake,
        modifier = Modifier.weight(1f).tag("signupLogoTake"),
        height = 112.dp,
        showTick = false,
      ) {}
      // Shown as picked whenever logoChoice is Photo, however the photo was obtained.
      SuTile(
        label = stringResource(R.string.lsu_logo_gallery),
        picked = s.logoChoice == LogoChoice.Photo,
        onClick = onPick,
        modifier = Modifier.weight(1f).tag("signupLogoGallery"),
        height = 112.dp,
      ) {}
      // Tapping calls the view model directly with no dialog; the tile's content is a 40.dp
      // initials circle of the current shop name.
      SuTile(
        label = stringResource(R.string.lsu_logo_make),
        picked = s.logoChoice == LogoChoice.Initials,
        onClick = vm::makeInitialsLogo,
        modifier = Modifier.weight(1f).tag("signupLogoMake"),
        height = 112.dp,
      ) {
        InitialsLogo(s.shopName, 40.dp)
      }
    }
    // The card between the tiles and the preview holds only the front-of-shop photo row, with its
    // padding passed explicitly.
    SuCard(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp)) {
      LogoScreenContent(s, vm, onShopPhoto, palette)
    }
    // Resolves to the one-parameter overload, which adds the upper-cased label and then draws the
    // preview card.
    KhaiDeliveryPreview(s)
  }
}



/**
 * Warning row telling that pictures failed, with a tappable "Try again" text that calls [onRetry].
 */
@Composable
fun PicturesFailedRow(onRetry: () -> Unit) {
    // The palette is read only for the retry link colour; the rest of the row uses the fixed warn
    // colours from LiteType.
    val palette = LocalSignUpPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(LiteType.warnBg)
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .tag("signupPicturesFailed"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Filled.Image,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = LiteType.warnInk
        )
        // weight(1f) gives the message the space left after the icon and the retry text, so the
        // retry link stays at the end of the row.
        Text(
            stringResource(R.string.lsu_pictures_failed),
            modifier = Modifier.weight(1f),
            color = LiteType.warnInk,
            style = LiteType.rowSub.copy(fontSize = 13.sp)
        )
        // clickable comes before padding, so the 6.dp padding counts as part of the tap area and
        // the small link is easier to hit.
        Text(
            stringResource(R.string.lsu_try_again),
            modifier = Modifier
                .clickable(onClick = onRetry)
                .padding(6.dp)
                .tag("signupPicturesRetry"),
            color = palette.primaryDark,
            style = LiteType.rowSub.copy(fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
        )
    }
}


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
    // The subtitle depends on whether an upload exists; tapping the row always opens the picker
    // through onPickShopPhoto, even when a photo is already set.
    SuRow(
        title = stringResource(R.string.lsu_logo_front),
        subtitle = stringResource(if (shopPhotoUpload == null) R.string.lsu_logo_front_sub else R.string.lsu_logo_front_added),
        onClick = onPickShopPhoto,
        modifier = Modifier.tag("signupShopPhoto"),
        icon = {
            val bmp by rememberThumbnail(shopPhotoUpload?.path, px = 200)
            Box(
                modifier = Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)).background(palette.light2),
                contentAlignment = Alignment.Center,
            ) {
                // bmp is a delegated property, which Kotlin cannot smart-cast after a null check,
                // so the next line needs the non-null assertion.
                if (bmp != null) {
                    Image(bitmap = bmp!!, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    // The storefront icon shows while the 200 px thumbnail is loading and whenever
                    // there is no upload.
                    Icon(Icons.Filled.Storefront, null, Modifier.size(24.dp), tint = palette.primaryDark)
                }
            }
        },
        trailing = if (shopPhotoUpload != null) {
            {
                // trailing is a lambda only when an upload exists and null otherwise, so the
                // remove button disappears as soon as shopPhotoUpload becomes null.
                val removeDesc = stringResource(R.string.lsu_remove)
                // The click lambda is remembered per model, so each recomposition hands clickable
                // the same instance.
                val clickModifier =
                    remember(model) { { model.removeShopPhoto() } }
                // The semantics block is rebuilt only when the localised text changes; it gives
                // the icon-only box a spoken label and a Button role, because the Close icon
                // itself has no description.
                val accModifier =
                    remember<SemanticsPropertyReceiver.() -> Unit>(removeDesc) {
                        { contentDescription = removeDesc
                          role = Role.Button }
                    }
                // The 44.dp circle gives a touch target larger than the 20.dp icon, and clipping
                // before clickable makes the ripple round.
                Box(
                    modifier = Modifier.size(44.dp)
                        .clip(CircleShape)
                        .clickable(onClick = clickModifier)
                        .semantics(properties = accModifier)
                        .tag("signupShopPhotoRemove"),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Close, null, Modifier.size(20.dp), tint = LiteType.muted) }
            }
        } else {
            null
        },
    )
}


/**
 * Circular 44.dp badge in the light2 palette colour with a 24.dp icon tinted primaryDark, the same
 * colours as the storefront placeholder in the photo row.
 */
@Composable
internal fun TileIcon(vector: ImageVector) {
    val palette = LocalSignUpPalette.current
    Box(
        Modifier.size(44.dp).clip(CircleShape).background(palette.light2),
        contentAlignment = Alignment.Center,
    ) {
        Icon(vector, null, Modifier.size(24.dp), tint = palette.primaryDark)
    }
}

/**
 * Upper-cased preview label followed by a card that renders the preview of [state].
 */
@Composable
private fun KhaiDeliveryPreview(state: SignUpUiState) {
    // The palette is read here and passed down, because the card overload takes it as a parameter.
    val palette = LocalSignUpPalette.current
    Text(
        stringResource(R.string.lsu_logo_preview).uppercase(),
        Modifier.padding(top = 4.dp),
        color = LiteType.muted,
        style = LiteType.stage,
    )
    // Passing the palette selects the two-parameter card overload; a call with state alone would
    // recurse into this same function.
    KhaiDeliveryPreview(state, palette)
}


// Preview card: shop photo banner (or a plain fill), the logo in a white circle
// overlapping the banner, the shop name and a note line.
@Composable
private fun KhaiDeliveryPreview(
    state: SignUpUiState,
    palette: LitePalette,
) {
    // Zero content padding lets the banner reach the card edges; the rows below add their own
    // 14.dp side padding.
    SuCard(Modifier.tag("signupLogoPreview"), contentPadding = PaddingValues(0.dp)) {
        // A 900 px thumbnail is requested here, larger than the 200 px one in the photo row,
        // because it fills the full-width 96.dp banner.
        val thumbnail by rememberThumbnail(state.shopPhotoUpload?.path, 900)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(96.dp)
        ) {
            // Copied to a local value so the null check can smart-cast; the delegated property
            // itself cannot be.
            val bitmap = thumbnail
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // The heroTop fill keeps the banner's height and look when there is no shop photo
                // or it has not loaded yet.
                Box(Modifier.fillMaxSize().background(palette.heroTop))
            }
        }
        // Bottom alignment lines up the bottom of the text column with the bottom of the logo
        // circle.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, end = 14.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // offset moves only the drawing, not the layout, so the circle rises 26.dp over the
            // banner while the row keeps its full height; the 64.dp white circle around the 58.dp
            // logo leaves a 3.dp white ring.
            Box(
                modifier = Modifier
                    .offset(y = (-26).dp)
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(Color.White),
                contentAlignment = Alignment.Center,
            ) {
                LogoCircle(state, 58.dp)
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(top = 8.dp)
            ) {
                // ifBlank replaces both an empty and a whitespace-only name with a placeholder
                // title, and the ellipsis keeps long names to one line.
                Text(
                    text = state.shopName.ifBlank { stringResource(R.string.lsu_shop_title2) },
                    color = palette.ink,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = LiteType.rowTitle,
                )
                Text(
                    text = stringResource(R.string.lsu_logo_preview_line),
                    color = LiteType.muted,
                    maxLines = 1,
                    style = LiteType.rowSub,
                )
            }
        }
        // The extra note appears only when no logo was chosen; Photo and Initials show none.
        if (state.logoChoice == LogoChoice.None) {
            Text(
                text = stringResource(R.string.lsu_logo_none_note),
                modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 12.dp),
                color = LiteType.muted,
                style = LiteType.rowSub,
            )
        }
    }
}


/**
 * Loads the picked source picture, keeps zoom and pan as local float states, and passes them with
 * the chosen background to onUse when the use button is pressed.
 */
@Composable
fun FitLogoScreen(
    vm: SignUpViewModel, s: SignUpUiState, errorText: String?, busy: Boolean,
    onUse: (scale: Float, offsetX: Float, offsetY: Float, bgArgb: Int) -> Unit,
) {
    val p = LocalSignUpPalette.current
    val logo = rememberPictureFile(s.logoSource)
    // remembered on the logo identity so a fresh source starts filling
    val scale = remember(s.logoSource) { mutableFloatStateOf(1f) }
    val offX = remember(s.logoSource) { mutableFloatStateOf(0f) }
    val offY = remember(s.logoSource) { mutableFloatStateOf(0f) }
    val bgs = logoBackgrounds(p)
    // logoBackground indexes logoBackgrounds, and coerceIn keeps the lookup within the five
    // swatches: a stored 7 reads index 4 and a stored -1 reads index 0.
    val bg = bgs[s.logoBackground.coerceIn(0, bgs.lastIndex)]

    // onUse gets the float values as they are at click time, and the background as ARGB via
    // colorArgb: white has all four channels at 1.0, so each byte is 255, giving 0xFFFFFFFF, which
    // is -1 as an Int.
    SuScreen(
        stages = stagesOf(SignUpStep.FitLogo),
        title = stringResource(R.string.lsu_fit_title),
        subtitle = stringResource(R.string.lsu_fit_sub),
        errorText = errorText,
        onBack = remember(vm) { { vm.back() } },
        primary = {
            SuButton(
                stringResource(R.string.lsu_fit_use),
                modifier = Modifier.tag("signupFitUse"),
                busy = busy,
                onClick = { onUse(scale.floatValue, offX.floatValue, offY.floatValue, colorArgb(bg)) },
            )
            SuButton(
                stringResource(R.string.lsu_fit_other),
                modifier = Modifier.tag("signupFitOther"),
                kind = SuButtonKind.Quiet,
                onClick = remember(vm) { { vm.cancelFit() } },
            )
        },
    ) {
        // live preview of the fitted logo, with the zoom, background and size previews under it
        fitLogoScreenBody(p, logo, scale, offX, offY, bg, bgs, s, vm)
    }
}


// Content of the fit-logo screen: the logo frame with its pointer handler,
// the zoom slider, the background swatches and the sizes card.
@Composable
internal fun ColumnScope.fitLogoScreenBody(
    palette: LitePalette, logoBitmap: State<ImageBitmap?>,
    zoomState: MutableFloatState, offsetXState: MutableFloatState,
    offsetYState: MutableFloatState, canvasColor: Color,
    swatches: List<Color>, uiState: SignUpUiState,
    viewModel: SignUpViewModel,
) {
    // The bitmap is read during composition, so the frame, the slider's clamp and the previews all
    // switch from empty to drawn once the picture loads.
    val bitmap = logoBitmap.value
    Box(Modifier.fillMaxWidth(), Alignment.Center) {
        // The handler is rebuilt when the bitmap arrives or a state object changes, so a handler
        // built while the bitmap was null does not stay in use.
        val handler = remember(bitmap, zoomState, offsetXState, offsetYState) {
            ZoomPanPointerHandler(bitmap, zoomState, offsetXState, offsetYState)
        }
        // The handler is passed as the pointerInput block, keyed on the bitmap, so the gesture
        // block restarts when the picture finishes loading.
        Box(
            Modifier
                .size(260.dp)
                .clip(RoundedCornerShape(18.dp))
                .tag("signupFitFrame")
                .pointerInput(bitmap, handler),
            Alignment.TopStart,
        ) {
            // Reading the zoom and pan values here makes the frame recompose on every change from
            // the slider or from gestures; only this large frame draws with the guide on.
            FittedLogo(
                bitmap,
                zoomState.floatValue,
                offsetXState.floatValue,
                offsetYState.floatValue,
                canvasColor, 260.dp, true,
            )
        }
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.lsu_fit_zoom),
            Modifier.width(64.dp),
            color = palette.ink,
            style = LiteType.rowTitle,
        )
        // Besides setting the zoom, each change refits the pan to the new zoom through
        // ShopPictureMath.clampPan; the range runs from 0.6 to 4, and the zoom starts at 1.
        Slider(
            value = zoomState.floatValue,
            onValueChange = { value ->
                applyZoomAndClampPan(bitmap, zoomState, offsetXState, offsetYState, value)
            },
            valueRange = 0.6f..4f,
            modifier = Modifier
                .weight(1f)
                .tag("signupFitZoom"),
            colors = SliderDefaults.colors(
                thumbColor = palette.primary,
                activeTrackColor = palette.primary,
                inactiveTrackColor = palette.light2,
            ),
        )
    }

    Text(
        stringResource(R.string.lsu_fit_background),
        color = palette.ink,
        style = LiteType.rowTitle,
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The selection is compared with the raw logoBackground index; the order matches
        // logoBackgrounds, so the tags signupFitBg0 to signupFitBg4 follow the swatch order.
        swatches.forEachIndexed { index, swatch ->
            val selected = index == uiState.logoBackground
            // The selected swatch gets a 3.dp primaryDark border and the others a 1.5.dp edge
            // border; the semantics mark the swatch as selected with a RadioButton role, so the
            // swatches read as a single choice.
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(swatch)
                    .border(
                        width = if (selected) 3.dp else 1.5.dp,
                        color = if (selected) palette.primaryDark else palette.edge,
                        shape = CircleShape,
                    )
                    .clickable { viewModel.setLogoBackground(index) }
                    .semantics {
                        this.selected = selected
                        role = Role.RadioButton
                    }
                    .tag("signupFitBg$index"),
                Alignment.Center,
            ) {
                if (selected) {
                    // The tick colour comes from the rough luminance: pure white gives 0.2126 +
                    // 0.7152 + 0.0722 = 1.0, which is above 0.5, so the tick is primaryDark; pure
                    // black gives 0, so the tick is white.
                    Icon(
                        Icons.Filled.Check, contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = if (swatch.luminance() > 0.5f) {
                            palette.primaryDark
                        } else {
                            Color.White
                        },
                    )
                }
            }
        }
    }

    Text(
        stringResource(R.string.lsu_fit_sizes),
        color = palette.ink,
        style = LiteType.rowTitle,
    )
    // The size previews share the bitmap and the same three states, so they update live with the
    // frame.
    SuCard { fitLogoPreviews(bitmap, canvasColor, zoomState, offsetXState, offsetYState) }
}


/** Sets the zoom, then clamps the pan to the new zoom when a bitmap is loaded. */
private fun applyZoomAndClampPan(
    bitmap: ImageBitmap?,
    zoomState: MutableFloatState,
    panXState: MutableFloatState,
    panYState: MutableFloatState,
    zoom: Float,
) {
    // The zoom is written first so the clamp uses the new value; with no bitmap the pan stays as
    // it is, because there are no pixel sizes to clamp against.
    zoomState.floatValue = zoom
    if (bitmap != null) {
        // clampPan takes the bitmap's pixel size, the new zoom and the current pan, and its result
        // is destructured into the new pan values.
        val (cx, cy) = ShopPictureMath.clampPan(
            bitmap.width, bitmap.height, zoom, panXState.floatValue, panYState.floatValue,
        )
        panXState.floatValue = cx
        panYState.floatValue = cy
    }
}

/** The framed logo shown in 72/44/32dp circles with their labels, inside the FitLogoScreen card. */
@Composable
private fun ColumnScope.fitLogoPreviews(
    bitmap: ImageBitmap?,
    bg: Color,
    zoomState: MutableFloatState,
    panXState: MutableFloatState,
    panYState: MutableFloatState,
) {
    // SpaceEvenly spreads out the three previews, and bottom alignment lines up their labels under
    // circles of different heights.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Bottom,
    ) {
        // All three calls use the same zoom and pan; FittedLogo maps the crop as fractions of its
        // own size, so each circle shows the same crop at 72, 44 and 32.dp.
        SizePreview(bitmap, zoomState.floatValue, panXState.floatValue, panYState.floatValue, bg, 72.dp, stringResource(R.string.lsu_fit_size_shop))
        SizePreview(bitmap, zoomState.floatValue, panXState.floatValue, panYState.floatValue, bg, 44.dp, stringResource(R.string.lsu_fit_size_list))
        SizePreview(bitmap, zoomState.floatValue, panXState.floatValue, panYState.floatValue, bg, 32.dp, stringResource(R.string.lsu_fit_size_map))
    }
}

/**
 * A circle-clipped canvas with a thin border and a centred label below it; the border is drawn on
 * the same CircleShape so it follows the clip edge.
 */
@Composable
private fun SizePreview(
    img: ImageBitmap?,
    zoom: Float,
    panX: Float,
    panY: Float,
    bg: Color,
    size: Dp,
    label: String,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .border(1.dp, LiteType.rowLine, CircleShape),
            contentAlignment = Alignment.TopStart,
        ) {
            // guide = false here, because the circle clip already shows the round crop; the
            // darkened corners and the ring appear only in the large frame.
            FittedLogo(img, zoom, panX, panY, bg, size, guide = false)
        }
        Text(
            text = label,
            color = LiteType.muted,
            textAlign = TextAlign.Center,
            style = LiteType.rowSub,
        )
    }
}


/**
 * Paints the background colour, then the bitmap at the rectangle ShopPictureMath.imageRect gives
 * for this zoom and pan, then an optional circular guide on top.
 */
@Composable
private fun FittedLogo(bitmap: ImageBitmap?, zoom: Float, panX: Float, panY: Float, bg: Color, size: Dp, guide: Boolean) {
    Canvas(Modifier.size(size)) {
        // The background is painted first, so any area the picture does not cover shows the chosen
        // colour, the same one that goes to onUse.
        drawRect(bg)
        if (bitmap != null) {
            // src is read as fractions of the canvas: [0] and [1] give the left and top offset,
            // [2] and [3] the drawn width and height. For example, on a 260 px canvas, 0.1, 0,
            // 0.8, 1 places the image at x = 26 px, 208 px wide and 260 px tall. toInt truncates,
            // so a size under one pixel would become 0; coerceAtLeast(1) keeps it at one pixel.
            val src = ShopPictureMath.imageRect(bitmap.width, bitmap.height, zoom, panX, panY)
            drawImage(
                bitmap,
                dstOffset = IntOffset((src[0] * this.size.width).toInt(), (src[1] * this.size.height).toInt()),
                dstSize = IntSize(
                    (src[2] * this.size.width).toInt().coerceAtLeast(1),
                    (src[3] * this.size.height).toInt().coerceAtLeast(1),
                ),
                filterQuality = FilterQuality.Medium,
            )
        }
        if (guide) {
            // 偶奇填充：矩形减去内切椭圆，只遮住圆外区域
            val circle = Path().apply {
                fillType = PathFillType.EvenOdd
                addRect(Rect(0f, 0f, this@Canvas.size.width, this@Canvas.size.height))
                addOval(Rect(0f, 0f, this@Canvas.size.width, this@Canvas.size.height))
            }
            // The corners outside the circle are darkened with 38% black, so the part that will be
            // cut off stays visible but dimmed.
            drawPath(circle, Color.Black.copy(alpha = 0.38f))
            // The 2.dp stroke is centred 1.dp inside the half-size radius, so its outer edge meets
            // the frame edge instead of being half clipped.
            drawCircle(Color.White, radius = this.size.minDimension / 2f - 1.dp.toPx(), style = Stroke(2.dp.toPx()))
        }
    }
}

/** 明暗判断（粗略，未做 gamma 校正）。 */
private fun Color.luminance(): Float = red * 0.2126f + green * 0.7152f + blue * 0.0722f

/** 转为 ARGB 整数。 */
private fun colorArgb(c: Color): Int =
    ((c.alpha * 255f).toInt() shl 24) or ((c.red * 255f).toInt() shl 16) or
        ((c.green * 255f).toInt() shl 8) or (c.blue * 255f).toInt()

/**
 * Picker dialog with an empty confirm slot; both actions are line buttons inside the text area.
 * Cancel and an outside tap or back press call onDismiss, but onTake and onPick do not, so the
 * dialog stays up unless the caller closes it.
 */
@Composable
fun PictureSourceDialog(title: String, onTake: () -> Unit, onPick: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { SuButton(stringResource(R.string.lsu_action_cancel), onDismiss, kind = SuButtonKind.Quiet) },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SuButton(stringResource(R.string.lsu_logo_take), onTake, Modifier.tag("signupSourceTake"), SuButtonKind.Line, height = 48.dp)
                SuButton(stringResource(R.string.lsu_logo_gallery), onPick, Modifier.tag("signupSourceGallery"), SuButtonKind.Line, height = 48.dp)
            }
        },
        containerColor = Color.White,
    )
}
