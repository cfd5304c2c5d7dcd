package com.garnevel.core.fnbui

/** Есть ли голос у сигналов заказа. */
enum class AlarmVoiceStatus {
    /** Проверка ещё идёт. */
    Checking,

    /** Голос подобран ([AlarmVoiceChoice.pick]). */
    Ready,

    /** Подходящего голоса нет. */
    Missing,
}
