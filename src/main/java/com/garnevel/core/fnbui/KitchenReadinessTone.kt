package com.garnevel.core.fnbui

/** Tone of a kitchen routing readiness check. */
enum class KitchenReadinessTone { Muted, Ready, Warning }
