/*
 * Click handler that, in a launched coroutine, either sets mappingLine to this line when the
 * container allows a connected mapping or shows the supplied message in status.
 */
package com.garnevel.quickreceive

import androidx.compose.runtime.MutableState
import com.garnevel.quickreceive.data.ConnectedDeliveryLineEntity
import com.garnevel.quickreceive.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OnlineMappingCheckB(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val line: ConnectedDeliveryLineEntity,
    private val mappingOnlineText: String,
    private val mappingLine: MutableState<ConnectedDeliveryLineEntity?>,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Exactly one of the two states changes per click, and only after the launched check
        // completes.
        scope.launch {
            if (container.canCreateConnectedMapping()) mappingLine.value = line else status.value = mappingOnlineText
        }
    }
}
