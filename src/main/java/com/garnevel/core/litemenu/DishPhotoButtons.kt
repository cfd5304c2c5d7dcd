/*
 * Shows two buttons that turn either a camera capture or a gallery pick into a byte array for the
 * caller, plus an optional edit button. The camera path first creates a temporary file and keeps
 * its path in saveable state while the camera activity runs. Its result callback then reads that
 * file, forwards the bytes and deletes the file. A SecurityException on launch requests the camera
 * permission once, and a grant retries the launch without asking again. Any unreadable result or
 * failed launch sets a shared error flag, which shows an error line under the buttons until a
 * later photo is read successfully.
 */
package com.garnevel.core.litemenu

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.cash.counterPhotoUri
import com.garnevel.core.posui.cash.newCounterPhotoFile
import java.io.File

/** “Chụp ảnh” + “Chọn ảnh từ thư viện” — trả ảnh về qua [onPhoto]. */
@Composable
fun DishPhotoButtons(
    onPhoto: (ByteArray) -> Unit,
    canEdit: Boolean = false,
    onEditPhoto: (() -> Unit)? = null,
    editLoading: Boolean = false,
) {
    val context = LocalContext.current
    // Kept with rememberSaveable so the pending file path survives recreation while the camera app
    // is in front. It is set just before launch and cleared either by the result callback or by
    // the launch failure handler.
    val photoPath = rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, so the error line disappears whenever this state is recreated.
    val photoError = remember { mutableStateOf(false) }

    // A null from the MenuPhoto readers counts as unreadable. A non-null result clears any earlier
    // error before the bytes reach the caller.
    fun deliverPhoto(bytes: ByteArray?) {
        if (bytes == null) {
            photoError.value = true
        } else {
            photoError.value = false
            onPhoto(bytes)
        }
    }

    // The path is cleared before the file is read so a stale path cannot be picked up by a later
    // result. The file is deleted after reading whether or not it was delivered.
    val takePictureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { success: Boolean ->
        val file = photoPath.value?.let(::File)
        photoPath.value = null
        // If the user cancels, success is false, so nothing is delivered, no error is shown, and
        // the empty file is still removed below.
        if (success && file != null && file.length() > 0L) {
            deliverPhoto(MenuPhoto.fromFile(file))
        }
        file?.delete()
    }

    // Declared before launchCamera because launchCamera needs this launcher, while the launcher's
    // own callback calls launchCamera. It is assigned right after the function is defined.
    var cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>? = null
    // canRequestPermission allows a permission request only on the first attempt. The retry made
    // after a grant passes false, so a second SecurityException shows the error instead of asking
    // again in a loop.
    fun launchCamera(canRequestPermission: Boolean) {
        val file = newCounterPhotoFile(context, "dish")
        photoPath.value = file.absolutePath
        // When launch throws, the result callback will not run, so the failure handler itself
        // drops the path and deletes the file.
        runCatching { takePictureLauncher.launch(counterPhotoUri(context, file)) }
            .onFailure { failure ->
                photoPath.value = null
                file.delete()
                when {
                    failure is SecurityException && canRequestPermission ->
                        cameraPermissionLauncher?.launch(Manifest.permission.CAMERA)
                    failure is SecurityException ||
                        failure is ActivityNotFoundException -> photoError.value = true
                    else -> photoError.value = true
                }
            }
    }

    // A denied permission shows the error line. A granted permission goes straight back into
    // launchCamera.
    cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) launchCamera(canRequestPermission = false) else photoError.value = true
    }

    // A cancelled pick gives a null uri, so nothing is delivered and any current error message
    // stays as it is.
    val pickPhotoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        uri?.let { deliverPhoto(MenuPhoto.fromUri(context, it)) }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both source buttons use weight(1f), so they split the row width equally.
            PhotoSourceButton(
                icon = Icons.Outlined.PhotoCamera,
                label = stringResource(R.string.lm_take_photo),
                onClick = { launchCamera(canRequestPermission = true) },
                modifier = Modifier
                    .weight(1f)
                    .automationId("editTakePhoto"),
            )
            PhotoSourceButton(
                icon = Icons.Outlined.PhotoLibrary,
                label = stringResource(R.string.lm_choose_photo),
                onClick = {
                    pickPhotoLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                    )
                },
                modifier = Modifier
                    .weight(1f)
                    .automationId("editChoosePhoto"),
            )
        }
        // The edit button appears only when editing is allowed and a handler has been supplied.
        if (canEdit && onEditPhoto != null) {
            // While editLoading is true the button is disabled and its label switches to the
            // loading text, so the edit action cannot be started twice.
            OutlinedButton(
                onClick = onEditPhoto,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .automationId("editEditPhoto"),
                enabled = !editLoading,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.primary,
                ),
                border = BorderStroke(
                    1.5.dp,
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.55f),
                ),
            ) {
                Icon(
                    Icons.Outlined.Edit,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.size(8.dp))
                Text(
                    text = stringResource(
                        if (editLoading) R.string.lm_photo_loading else R.string.lm_edit_photo,
                    ),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        // The error line stays visible until a later photo reaches deliverPhoto with readable
        // bytes.
        if (photoError.value) {
            Text(
                stringResource(R.string.lm_photo_unreadable),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

/**
 * Draws the icon above a single-line label at a minimum height of 76dp. softWrap false with
 * maxLines 1 means a long label is cut off with an ellipsis rather than wrapped.
 */
@Composable
private fun PhotoSourceButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 76.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = MaterialTheme.colorScheme.primary,
        ),
        border = BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.55f)),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp),
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(28.dp))
            Text(
                label,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}
