/*
 * Holds the sell screen's fixed icon and text content as composable lambdas stored in one object,
 * so each lambda is created once and the same instance is passed wherever it is used. None of them
 * read state, so they can be shared freely across recompositions. Text comes from string
 * resources, resolved against the current configuration whenever a lambda runs.
 */
package com.garnevel.service.lite.ui.sell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnevel.service.lite.R

/**
 * Composable lambda objects extracted from SellScreen.
 */
internal object ComposableSingletons_SellScreenKt {

    /**
     * Renders nothing. The RowScope receiver lets it be passed where row content is expected.
     */
    val emptyRowScopeLambda: @Composable RowScope.() -> Unit = { }

    /**
     * A null contentDescription marks the icon as decorative for accessibility services. The 18dp
     * size overrides the icon's default size.
     */
    val personAddIconLambda: @Composable () -> Unit = {
        Icon(Icons.Filled.PersonAdd, contentDescription = null, Modifier.size(18.dp))
    }

    val addCustomerTextLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.svc_customer_add))
    }

    val searchIconLambda: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, contentDescription = null)
    }

    val searchTextLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.svc_sell_search))
    }

    /**
     * Unlike closeIconLambda, this close icon has a description, so screen readers can announce
     * it.
     */
    val removeTicketIconLambda: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.svc_ticket_remove))
    }

    /**
     * The add and remove icons carry descriptions for the same reason.
     */
    val moreTicketIconLambda: @Composable () -> Unit = {
        Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.svc_ticket_more))
    }

    val lessTicketIconLambda: @Composable () -> Unit = {
        Icon(Icons.Filled.Remove, contentDescription = stringResource(R.string.svc_ticket_less))
    }

    val sessionUsedTextLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.svc_ticket_session_used))
    }

    /**
     * A smaller (16dp) decorative close icon with no description.
     */
    val closeIconLambda: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, contentDescription = null, Modifier.size(16.dp))
    }

    val searchCustomerTextLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.svc_customer_search))
    }

    val customerNameTextLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.svc_customer_name))
    }

    val customerPhoneTextLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.svc_customer_phone))
    }

    /**
     * Bold, with a RowScope receiver, like removeCustomerTextLambda below, so both fit row-content
     * slots.
     */
    val addAttachTextLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.svc_customer_add_attach), fontWeight = FontWeight.Bold)
    }

    val removeCustomerTextLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.svc_customer_remove))
    }
}
