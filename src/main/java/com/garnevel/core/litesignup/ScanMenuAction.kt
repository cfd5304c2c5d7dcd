/*
 * Gathers what scanMenu needs into one no-argument callback: the view model, the context, the
 * camera-permission and take-picture launchers, and four state holders.
 */
package com.garnevel.core.litesignup

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class ScanMenuAction(
    private val vm: SignUpViewModel,
    private val context: Context,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    private val photoUri: MutableState<Uri?>,
    private val photoPath: MutableState<String?>,
    private val shotFor: MutableState<String?>,
    private val pendingShot: MutableState<String?>,
) : () -> Unit {
    /**
     * The holders are passed as objects, not values, so anything scanMenu writes to them stays
     * visible to everything else sharing them.
     */
    override fun invoke() = scanMenu(vm, context, cameraPermission, takePicture, photoUri, photoPath, shotFor, pendingShot)
}
