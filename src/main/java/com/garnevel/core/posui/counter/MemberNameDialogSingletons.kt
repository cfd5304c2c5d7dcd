package com.garnevel.core.posui.counter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnevel.core.posui.R

// Cached slot lambdas — hoisted out of the function body so they aren't
// re-allocated on every recomposition of MemberNameDialog. All of these are
// stateless (no state capture).
internal object MemberNameDialogSingletons {

    /**
     * Save is ExtraBold while cancel is Bold, so the confirming action reads heavier than the
     * dismissing one.
     */
    val saveButton: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.member_edit_save),
            fontWeight = FontWeight.ExtraBold,
        )
    }
    val cancelButton: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.member_edit_cancel),
            fontWeight = FontWeight.Bold,
        )
    }
    /**
     * The title and label look up their strings when invoked, so nothing locale-dependent is fixed
     * when this object is created.
     */
    val nameTitle: @Composable () -> Unit = {
        Text(
            stringResource(R.string.member_edit_name_title),
            fontWeight = FontWeight.ExtraBold,
        )
    }
    val nameLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.member_edit_name_label))
    }

    // Edit affordance — a 22.dp primary-tinted edit glyph.
    val editIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Edit,
            stringResource(R.string.member_edit),
            modifier = Modifier.size(22.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}
