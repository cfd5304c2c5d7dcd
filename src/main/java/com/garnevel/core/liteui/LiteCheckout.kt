package com.garnevel.core.liteui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garnevel.core.posui.automationId

/**
 * The checkout frame: a back arrow and [title] on top, then the tender [content] with the cash
 * [keypad] under it (filling what the screen leaves, scrolling when it does not fit), and the
 * [bottomBar] pinned at the foot. A null keypad leaves only the content.
 */
@Composable
fun LiteCheckout(
    title: String,
    onBack: () -> Unit,
    bottomBar: @Composable () -> Unit,
    keypad: (@Composable () -> Unit)?,
    content: @Composable ColumnScope.() -> Unit,
) {
    LiteScaffold {
        Column(Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack, modifier = Modifier.automationId("btnCheckoutBack")) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.checkout_back))
                }
                Text(title, style = LiteType.h1, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The viewport height is what the frame leaves between the title row and the bar; the
            // keypad stretches into it and the column scrolls once the content pushes past it.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                KeypadFillOrScroll(
                    viewportHeight = maxHeight - 24.dp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    top = content,
                    keypad = keypad,
                )
            }
            bottomBar()
        }
    }
}

/**
 * One segment per tender method, side by side; [selected] is the index shown chosen, and a tap
 * reports the segment's index through [onSelect].
 */
@Composable
fun LiteTenderSegments(
    labels: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
) {
    val p = LocalLitePalette.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = p.track,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            labels.forEachIndexed { index, label ->
                val on = index == selected
                Surface(
                    onClick = { onSelect(index) },
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .semantics {
                            this.selected = on
                            role = Role.Tab
                        }
                        .automationId("tenderMethod-$index"),
                    shape = RoundedCornerShape(12.dp),
                    color = if (on) Color.White else Color.Transparent,
                    contentColor = if (on) p.primaryDark else p.muted,
                    border = if (on) BorderStroke(1.dp, p.edge) else null,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                        Text(
                            label,
                            style = LiteType.chip,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(horizontal = 6.dp),
                        )
                    }
                }
            }
        }
    }
}
