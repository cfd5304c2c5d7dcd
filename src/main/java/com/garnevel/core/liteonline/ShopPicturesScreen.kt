/*
 * Shows and edits an online shop's logo and photo with Compose. rememberServerPicture loads a
 * picture URL into bitmap state on the IO dispatcher. rememberPicturePicker starts the camera
 * (asking for permission first if needed) or the gallery, reads the result into bytes and reports
 * them through onPicked. ShopPicturesContent, PictureSourceDialog and LogoRowArt only draw what
 * they are given and pass clicks back as callbacks. The picker's take and pick must set the
 * picture kind before they launch anything, because every later result is reported under that
 * stored kind.
 */
package com.garnevel.core.liteonline

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.garnevel.core.designsystem.components.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Loads the picture at [url] from the server off the main thread; null while
 * loading or when there is no [url].
 */
@Composable
fun rememberServerPicture(client: OnlineShopClient, url: String?): State<ImageBitmap?> =
    produceState<ImageBitmap?>(null, url) {
        // produceState keeps one state and restarts this block only when url changes. After a
        // change, the old bitmap stays visible until the new load assigns its result; a null url
        // clears it at once.
        value = if (url == null) null else withContext(Dispatchers.IO) { serverPicture(client, url) }
    }

/**
 * Camera and gallery launchers for shop pictures. [onPicked] gets the picture's
 * bytes, or null when no picture could be taken or picked.
 */
@Composable
internal fun rememberPicturePicker(onPicked: (ShopPictureKind, ByteArray?) -> Unit): PicturePicker {
    val context = LocalContext.current
    // Reads launched from this scope are cancelled when the picker leaves composition, and
    // onPicked is then not called for them.
    val scope = rememberCoroutineScope()
    // The kind being picked and the file the camera writes to.
    val kind = rememberSaveable { mutableStateOf(ShopPictureKind.Logo) }
    // Both values are saveable, so they survive activity recreation while the camera or gallery
    // app is in front. Without that, the camera callback could find no Uri, or the result could go
    // to the Logo default.
    val shotFile = rememberSaveable { mutableStateOf<Uri?>(null) }

    // Reads the picture off the IO dispatcher, then reports it for the kind
    // chosen when the pick started.
    fun prepare(uri: Uri?) {
        // A null uri means the gallery was cancelled or the camera saved nothing, and onPicked is
        // not called. A denied permission or a missing app does call onPicked with null.
        if (uri == null) return
        // The kind is captured now, so a later take or pick that changes kind.value cannot relabel
        // this pick's bytes.
        val target = kind.value
        scope.launch {
            // picturePickerBytes may return null, and onPicked then gets null for this kind.
            val bytes = withContext(Dispatchers.IO) { picturePickerBytes(target, context, uri) }
            onPicked(target, bytes)
        }
    }

    // GetContent returns null when the user backs out without choosing.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        prepare(uri)
    }
    // TakePicture returns false when no picture was saved. The picture is then read back from the
    // Uri stored before launch.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        prepare(if (saved) shotFile.value else null)
    }
    // Runs only when the camera permission had to be asked for. Once granted, it repeats the
    // direct path from take; if refused, it reports null for the current kind.
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // A new file Uri is stored before the launch so the camera callback can find it, even
            // after recreation.
            val file = shotUri(context)
            shotFile.value = file
            try {
                camera.launch(file)
            } catch (e: ActivityNotFoundException) {
                // Thrown when no app on the device can handle the camera intent; the pick then
                // ends with null instead of crashing.
                onPicked(kind.value, null)
            }
        } else {
            onPicked(kind.value, null)
        }
    }
    // Both actions set kind.value first. The launch callbacks and prepare read the kind only from
    // that state, not from the argument.
    return PicturePicker(
        take = { target ->
            kind.value = target
            if (context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                val file = shotUri(context)
                shotFile.value = file
                try {
                    camera.launch(file)
                } catch (e: ActivityNotFoundException) {
                    onPicked(target, null)
                }
            } else {
                // The shot continues in askCamera's callback once the user answers.
                askCamera.launch(Manifest.permission.CAMERA)
            }
        },
        pick = { target ->
            kind.value = target
            try {
                // The MIME filter limits the gallery to images of any subtype.
                gallery.launch("image/*")
            } catch (e: ActivityNotFoundException) {
                onPicked(target, null)
            }
        },
    )
}

/**
 * Creates the cache subdirectory but not the file; the camera app writes into it. The millisecond
 * timestamp gives each shot its own name. getUriForFile throws IllegalArgumentException unless a
 * FileProvider with this authority is configured with a path that covers the file.
 */
private fun shotUri(context: android.content.Context): Uri {
    val dir = File(context.cacheDir, "liteonline").apply { mkdirs() }
    val file = File(dir, "picture-${System.currentTimeMillis()}.jpg")
    return FileProvider.getUriForFile(context, "${context.packageName}.liteonline.files", file)
}

/** Screen for the shop's logo and photo, each with buttons to change or remove it. */
@Composable
fun ShopPicturesContent(
    s: OnlineShopUiState,
    colors: LiteOnlineColors,
    deviceName: String,
    logo: ImageBitmap?,
    photo: ImageBitmap?,
    onBack: () -> Unit,
    onChange: (ShopPictureKind) -> Unit,
    onRemove: (ShopPictureKind) -> Unit,
) {
    // Nested Online components read LocalOnlineColors, so they pick up these colours inside this
    // block.
    CompositionLocalProvider(LocalOnlineColors provides colors) {
        val shop = s.shop
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.ground),
        ) {
            TopBar(stringResource(R.string.lon_pictures_title), onBack, deviceName)
            // weight(1f) gives the scrollable part all the height left below the top bar.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(start = 20.dp, end = 20.dp, top = 6.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The current error, if any, appears above both cards.
                if (s.error != null) {
                    OnlineError(errorText(s.error))
                }

                OnlineCard(Modifier.tag("picturesLogo")) {
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        // An 84dp circle with a border. It has a white background behind a loaded
                        // logo and the tint colour behind the placeholder store icon.
                        Box(
                            modifier = Modifier
                                .size(84.dp)
                                .clip(CircleShape)
                                .background(if (logo == null) colors.tint else Color.White)
                                .border(2.dp, colors.line, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (logo != null) {
                                Image(logo, null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                            } else {
                                Icon(Icons.Filled.Storefront, null, tint = colors.primary, modifier = Modifier.size(36.dp))
                            }
                        }
                        Column(Modifier.weight(1f)) {
                            Text(stringResource(R.string.lon_pictures_logo), style = OnlineType.rowTitle, color = colors.ink)
                            // The subtitle depends on shop?.logoUrl, not on the bitmap. While the
                            // logo is still loading, the text can say there is a logo while the
                            // circle still shows the icon.
                            Text(
                                stringResource(if (shop?.logoUrl != null) R.string.lon_pictures_logo_on else R.string.lon_pictures_logo_none),
                                style = OnlineType.rowSub,
                                color = colors.muted,
                            )
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // has comes from the server URL. busy is true only when the shop's busy action
                    // is Logo, so only this card's button shows progress.
                    PictureButtons(
                        has = shop?.logoUrl != null,
                        busy = s.busy == ShopAction.Logo,
                        onChange = { onChange(ShopPictureKind.Logo) },
                        onRemove = { onRemove(ShopPictureKind.Logo) },
                        tagPrefix = "picturesLogo",
                    )
                }

                // The shop photo, in a 2:1 frame.
                OnlineCard(Modifier.tag("picturesPhoto")) {
                    Text(stringResource(R.string.lon_pictures_photo), style = OnlineType.rowTitle, color = colors.ink)
                    Text(stringResource(R.string.lon_pictures_photo_hint), style = OnlineType.rowSub, color = colors.muted)
                    Spacer(Modifier.height(10.dp))
                    // Crop fills the frame, so a picture that is not 2:1 loses its edges.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(2f)
                            .clip(RoundedCornerShape(14.dp))
                            .background(colors.tint),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (photo != null) {
                            Image(photo, null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                        } else {
                            Text(
                                stringResource(R.string.lon_pictures_photo_none),
                                style = OnlineType.rowSub,
                                color = colors.muted,
                            )
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    PictureButtons(
                        has = shop?.shopPhotoUrl != null,
                        busy = s.busy == ShopAction.ShopPhoto,
                        onChange = { onChange(ShopPictureKind.ShopPhoto) },
                        onRemove = { onRemove(ShopPictureKind.ShopPhoto) },
                        tagPrefix = "picturesPhoto",
                    )
                }

                // Leaves extra space at the end of the scroll, beyond the column's 12dp spacing.
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

/**
 * Labels the main button Add when there is no picture and Change when there is. The Remove button
 * appears only when has is true. Only the main button gets busy, so Remove stays shown during an
 * upload. Test tags are built from the prefix, e.g. "picturesLogo" gives "picturesLogoChange" and
 * "picturesLogoRemove".
 */
@Composable
private fun PictureButtons(has: Boolean, busy: Boolean, onChange: () -> Unit, onRemove: () -> Unit, tagPrefix: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        OnlineButton(
            text = stringResource(if (has) R.string.lon_pictures_change else R.string.lon_pictures_add),
            onClick = onChange,
            modifier = Modifier.weight(1f).tag("${tagPrefix}Change"),
            busy = busy,
            height = 48.dp,
        )
        if (has) {
            OnlineButton(
                text = stringResource(R.string.lon_pictures_remove),
                onClick = onRemove,
                modifier = Modifier.weight(1f).tag("${tagPrefix}Remove"),
                kind = OnlineButtonKind.Line,
                height = 48.dp,
            )
        }
    }
}

/** Asks whether to take a new picture or pick one from the gallery. */
@Composable
fun PictureSourceDialog(onTake: () -> Unit, onPick: () -> Unit, onDismiss: () -> Unit) {
    // The confirm slot is empty; the two choices are buttons in the text slot. Clicking one only
    // calls onTake or onPick, so the dialog stays open until the caller stops showing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
        },
        title = { Text(stringResource(R.string.lon_pictures_from)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OnlineButton(
                    stringResource(R.string.lon_pictures_take),
                    onClick = onTake,
                    modifier = Modifier.tag("picturesTake"),
                    kind = OnlineButtonKind.Line,
                    height = 48.dp,
                )
                OnlineButton(
                    stringResource(R.string.lon_pictures_gallery),
                    onClick = onPick,
                    modifier = Modifier.tag("picturesGallery"),
                    kind = OnlineButtonKind.Line,
                    height = 48.dp,
                )
            }
        },
        containerColor = Color.White,
    )
}

/** A logo row's little circle - the picture if there is one, the store icon otherwise. */
@Composable
fun LogoRowArt(logo: ImageBitmap?) {
    // Takes its colours from LocalOnlineColors, so it must be composed under a provider such as
    // the one in ShopPicturesContent to use the screen's palette.
    val colors = LocalOnlineColors.current
    // A 40dp version of the logo circle on the pictures screen, without the border, with the same
    // white-or-tint background choice.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(if (logo == null) colors.tint else Color.White),
        contentAlignment = Alignment.Center,
    ) {
        if (logo != null) {
            Image(logo, null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            Icon(Icons.Filled.Storefront, null, tint = colors.primary, modifier = Modifier.size(22.dp))
        }
    }
}
