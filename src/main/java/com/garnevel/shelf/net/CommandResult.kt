package com.garnevel.shelf.net

/** Энвелоп ответа на команду. */
data class CommandResult(
    val outcome: Outcome,
    val code: String,
    val args: Map<String, String>,
    val receipt: Receipt?,
    val task: ShelfTask?,
    val count: CountOutcome?,
    /** Поштучные исходы пакетной команды; для одиночной — пусто. */
    val batch: List<CommandResult> = emptyList(),
)
