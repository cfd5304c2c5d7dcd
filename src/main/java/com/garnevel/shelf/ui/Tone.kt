package com.garnevel.shelf.ui

// Tonos visuales usados por la interfaz.
enum class Tone { Teal, Warn, Err, Ok, Info, Pending, Neutral }
