package com.garnevel.core.litesignup

import com.garnevel.core.litechoices.SharedChoices

internal suspend fun SignUpViewModel.saveMenuRows(
    s: SignUpUiState,
    rows: List<DraftItem>,
    picked: List<DraftItem>,
    token: String,
) {
    // Only items that belong to a group are mapped.
    val normalizedGroups = s.sharedGroups.map { SharedChoices.normalize(it) }
    // Rows go in chunks of at most 200, e.g. 450 rows make three calls of 200, 200 and 50.
    val results = rows.chunked(200).map { segment ->
        val groupKeysByItem = segment.associate { it.key to SharedChoices.groupsOf(normalizedGroups, it.key).map { g -> g.key } }
            .filterValues { it.isNotEmpty() }
        // Ship only the groups this segment actually uses.
        val usedKeys = groupKeysByItem.values.flatten().toSet()
        api.saveMenu(token, segment, true, normalizedGroups.filter { it.key in usedKeys }, groupKeysByItem)
    }
    val saved = results.flatMap { it.items }
    // Match each picked dish with a photo to the product the server stored; dishes without a
    // non-blank product id get no upload.
    val uploads = picked.mapNotNull { dish ->
        val path = dish.photoPath ?: return@mapNotNull null
        // Matched by trimmed, case-insensitive name; with duplicate names the first saved product
        // wins.
        val product = saved.firstOrNull { it.name.trim().equals(dish.name.trim(), ignoreCase = true) }
        val productId = product?.productId?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        PhotoUpload(productId, dish.name, path)
    }
    // Selected dishes leave the draft and groups are cleared; an upload replaces any earlier one
    // for the same product.
    updateState { cur ->
        cur.copy(
            draft = cur.draft.filterNot { it.selected },
            savedCount = cur.savedCount + results.sumOf { it.created },
            listedCount = (cur.listedCount ?: 0) + saved.count { it.listed },
            sharedGroups = emptyList(),
            savedNames = (cur.savedNames + picked.map { it.name.trim() }).distinct(),
            savedDrinks = (cur.savedDrinks + picked.filter { SignUpRules.isDrink(it.name, it.category, defaultCategoryName) }.map { it.name.trim() }).distinct(),
            photoUploads = cur.photoUploads.filterNot { p -> uploads.any { it.productId == p.productId } } + uploads,
            step = afterSave(),
        )
    }
    persist()
}
