package com.garnevel.core.fnbui

/**
 * Labels do dialogo de juncao de mesas.
 */
data class JoinTablesLabels(
    val title: String,
    val hint: String,
    val confirm: String,
    val cancel: String,
    val empty: String,
)
