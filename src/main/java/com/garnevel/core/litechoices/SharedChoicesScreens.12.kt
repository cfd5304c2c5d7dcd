package com.garnevel.core.litechoices

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnevel.core.liteui.LitePalette

/** Turns a whole section on or off for the group and reports the changed group. */
private fun applySectionUse(
  onChange: (SharedGroup) -> Unit,
  group: SharedGroup, allDishes: List<ChoiceDish>, use: SectionUse,
) {
  // Passes the opposite of use.on, so the section flips away from the state the row reported.
  onChange(SharedChoices.setSection(group, allDishes, use.section, !use.on))
}

/** The assignable dish rows: name and section beside a checkbox, separated by dividers. */
@Composable private fun ColumnScope.AssignDishRows(
  allDishes: List<ChoiceDish>, group: SharedGroup,
  onChange: (SharedGroup) -> Unit, palette: LitePalette,
) {
  allDishes.forEachIndexed { i, dish ->
    if (i > 0) Divider()
    Row(
      Modifier.fillMaxWidth().heightIn(min = 52.dp).tag("lscDish_" + dish.name),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Weight takes the leftover width, keeping the checkbox at the row's end.
      Column(Modifier.weight(1f)) {
        Text(dish.name, color = palette.ink, style = t.rowTitle)
        // Dishes with no section show just the name line.
        if (dish.section.isNotEmpty())
          Text(dish.section, color = t.muted, style = t.rowSub)
      }
      // Membership is matched by key, not by the displayed name.
      val checked = group.dishKeys.contains(dish.key)
      Check(checked, { onChange(SharedChoices.toggleDish(group, dish.key)) }, dish.name)
    }
  }
}

private fun MutableState<Page>.setPage(page: Page) { value = page }
