package com.garnevel.core.posui.printing

/** Режим маршрутизации печати. */
enum class PrinterMode {
    /** Автоматический выбор. */
    Automatic,
    /** Встроенный принтер. */
    BuiltIn,
    /** Внешний Bluetooth-принтер. */
    Bluetooth,
    /** Сетевой принтер. */
    Network,
    /** Системный диалог печати. */
    SystemPrint,
}
