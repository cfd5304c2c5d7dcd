package com.garnevel.quickreceive.ui

/** Which collection count a keypad edit targets. */
enum class CountField { CountedBack, Collected, Waste, OwnUse }
