package com.garnevel.core.setupui

/** Estado do scanner de QR deste dispositivo. */
enum class QrScannerStatus {
    Ready,
    Waiting,
    Denied,
    Unavailable,
}
