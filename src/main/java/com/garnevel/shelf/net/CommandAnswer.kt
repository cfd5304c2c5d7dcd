package com.garnevel.shelf.net

/** Исход онлайн-доставки команды. */
sealed interface CommandAnswer {
    /** Бэк ответил: HTTP-статус и разобранное тело. */
    data class Answered(val status: Int, val result: CommandResult) : CommandAnswer

    /** Сессия истекла. */
    data object AuthExpired : CommandAnswer

    /** Временная ошибка с причиной [reason]. */
    data class Transient(val reason: String) : CommandAnswer
}
