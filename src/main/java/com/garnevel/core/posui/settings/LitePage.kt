package com.garnevel.core.posui.settings

/** The sub-pages of the lite settings flow. */
internal enum class LitePage { Home, Printer, Language, Display, Update, Technician, Country, ShareShop }
