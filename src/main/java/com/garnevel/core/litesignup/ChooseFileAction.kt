/*
 * Binds a file-picker launcher, view model and replace-file holder into a one-String callback for
 * chooseFile.
 */
package com.garnevel.core.litesignup

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class ChooseFileAction(
    private val pickFile: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val vm: SignUpViewModel,
    private val replaceFile: MutableState<String?>,
) : (String) -> Unit {
    /**
     * Forwards the caller's string as chooseFile's last argument.
     */
    override fun invoke(s: String) = chooseFile(pickFile, vm, replaceFile, s)
}
