/*
 * Supplies the item renderer for a lazy EULA list: the lambda reads the section at the given index
 * from the list passed in at construction, and draws it with the ink color and text styles of the
 * shared EulaGateStyle.
 */
package com.garnevel.core.eula

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders one EULA section of the list: a part title on its own, otherwise the section's
 * heading and body stacked, each shown only when not blank.
 */
class EulaBodyItemContent(private val items: List<EulaSection>, private val style: EulaGateStyle) {
        /**
         * The index must lie within items, because items[index] throws when it is out of range.
         */
        val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
                val section = items[index]
                if (section.isPart) {
                    // The 8 dp top padding sets a part title apart from the section above it.
                    Text(text = section.heading, modifier = Modifier.padding(top = 8.dp), color = this@EulaBodyItemContent.style.ink, style = this@EulaBodyItemContent.style.partStyle)
                } else {
                    // Heading and body sit 4 dp apart. When one is blank only the other is drawn,
                    // and when both are blank the column stays empty.
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        if (section.heading.isNotBlank()) {
                            Text(text = section.heading, color = this@EulaBodyItemContent.style.ink, style = this@EulaBodyItemContent.style.headingStyle)
                        }
                        if (section.body.isNotBlank()) {
                            Text(text = bodyText(section.body), color = this@EulaBodyItemContent.style.ink, style = this@EulaBodyItemContent.style.bodyStyle)
                        }
                    }
                }
        }
    }
