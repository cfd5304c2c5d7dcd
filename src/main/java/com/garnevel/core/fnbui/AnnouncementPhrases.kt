package com.garnevel.core.fnbui

/** Фразы, из которых собирается голосовое объявление о заказе. */
data class AnnouncementPhrases(
    val newOrder: String,
    val platformOrder: String,
    val tableOrder: String,
    val line: String,
    val separator: String,
    val itemsEnd: String,
    val itemsMore: String,
    val itemsMoreOne: String,
    val waitingOne: String,
    val waitingTable: String,
    val waitingMany: String,
)
