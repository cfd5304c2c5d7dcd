package com.garnevel.core.fnbui

import java.util.Locale

/** Выбор TTS-голоса для сигналов заказа: язык локали, затем её страна, без сетевых и
 *  неустановленных голосов. Чистая функция — список [AlarmVoiceInfo] собирает вызывающий. */
object AlarmVoiceChoice {

    /** Индекс лучшего голоса языка локали: сначала среди голосов её страны, затем среди всех
     *  голосов языка, по наибольшему качеству; null, если язык не установлен, прежде был сбой
     *  или подходящего голоса нет. */
    fun pick(
        voices: List<AlarmVoiceInfo>,
        locale: Locale,
        availability: Int,
        failedBefore: Boolean,
    ): Int? {
        // A prior failure returns null before availability is read; a negative availability means
        // the language is not installed.
        if (failedBefore || !languageInstalled(availability)) return null
        val sameLanguage = voices.withIndex().filter {
            it.value.language.equals(locale.language, ignoreCase = true) &&
                !it.value.networkRequired &&
                !it.value.notInstalled
        }
        val sameCountry = sameLanguage.filter {
            it.value.country.equals(locale.country, ignoreCase = true)
        }
        // A same-country voice wins even over a higher-quality voice from another country; on
        // equal quality the earliest voice wins. The index points into the original voices list
        // because withIndex runs before filtering.
        return (sameCountry.maxByOrNull { it.value.quality }
            ?: sameLanguage.maxByOrNull { it.value.quality })?.index
    }

    /** Статус голоса сигналов: [AlarmVoiceStatus.Ready], если [pick] находит голос, иначе
     *  [AlarmVoiceStatus.Missing]. */
    fun status(
        voices: List<AlarmVoiceInfo>,
        locale: Locale,
        availability: Int,
        failedBefore: Boolean,
    ): AlarmVoiceStatus =
        if (pick(voices, locale, availability, failedBefore) != null) {
            AlarmVoiceStatus.Ready
        } else {
            AlarmVoiceStatus.Missing
        }

    /** Язык доступен движку (код доступности >= 0). */
    fun languageInstalled(availability: Int): Boolean = availability >= 0
}
