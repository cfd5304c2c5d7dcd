/*
 * Builds an optional share-shop source from a back-office link target's base URL and token.
 */
@file:JvmName("LiteSettingsStateKt")

package com.garnevel.core.posui.settings

import com.garnevel.core.posui.shareshop.ShareShopSource
import com.garnevel.core.provisioning.BackOfficeLinkTarget

/**
 * A null target yields null instead of a source.
 */
fun shareShopSourceOf(target: BackOfficeLinkTarget?): ShareShopSource? = target?.let {
    ShareShopSource(baseUrl = it.baseUrl, token = it.token)
}
