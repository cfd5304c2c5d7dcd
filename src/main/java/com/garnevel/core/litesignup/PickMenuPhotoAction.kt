/*
 * Wraps pickMenuPhoto, with the view model and a visual-media launcher that returns a list of
 * URIs, as a no-argument callback.
 */
package com.garnevel.core.litesignup

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest

internal class PickMenuPhotoAction(
    private val vm: SignUpViewModel,
    private val pickPhotos: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
) : () -> Unit {
    override fun invoke() = pickMenuPhoto(vm, pickPhotos)
}
