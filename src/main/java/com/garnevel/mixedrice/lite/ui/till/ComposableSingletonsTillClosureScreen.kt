package com.garnevel.mixedrice.lite.ui.till

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.core.posui.R

// Label content of the blind-recount text button on the till closure screen.
internal object `ComposableSingletons$TillClosureScreenKt` {

    /**
     * One shared instance that reads only a string resource and captures no state.
     */
    internal val blindRecountText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.till_blind_recount))
    }
}
