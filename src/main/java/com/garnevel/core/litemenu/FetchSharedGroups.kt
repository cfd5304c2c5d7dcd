package com.garnevel.core.litemenu

import com.garnevel.core.litechoices.SharedGroup

/**
 * Lists the shop's choice groups and parses them against the host catalog;
 * null when listing or parsing fails.
 */
suspend fun DishEditorViewModel.fetchSharedGroups(connection: LiteMenuConnection): List<SharedGroup>? =
    runCatching {
        // runCatching turns anything thrown while listing or parsing into null, never an
        // exception.
        val api = ChoiceGroupsApi(connection)
        val raw = api.list()
        ChoiceGroupsWire.parse(raw, host.catalog.value).groups
    }.getOrNull()
