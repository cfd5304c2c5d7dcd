package com.garnevel.core.litemenu

/**
 * Why one dish of a multi-dish Lite Menu send did not save.
 */
data class DishStepError(
    val step: Step,
    /** true = an HTTP 4xx refusal from the server;
     *  false = any other failure (transport, timeout, serialisation). */
    val refused: Boolean,
    /** The server's Reason code on a 4xx, when it sent one. */
    val reason: String? = null,
) {
    enum class Step { Choices, Photo, Online, SoldOut, DailyCount }

    companion object {
        /**
         * A throwable that is not a LiteMenuHttpException has no code, so refused is false and
         * reason null. A 404 gives refused true, a 500 gives false.
         */
        fun choices(e: Throwable) = DishStepError(Step.Choices, (e as? LiteMenuHttpException)?.code in 400..499, (e as? LiteMenuHttpException)?.reason)
        fun photo(e: Throwable) = DishStepError(Step.Photo, (e as? LiteMenuHttpException)?.code in 400..499, (e as? LiteMenuHttpException)?.reason)
        fun online(e: Throwable) = DishStepError(Step.Online, (e as? LiteMenuHttpException)?.code in 400..499, (e as? LiteMenuHttpException)?.reason)
    }
}
