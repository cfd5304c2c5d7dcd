package com.garnevel.core.litesignup

/** A picked menu photo with its read status and the found/parts counts. */
data class MenuPhoto(
    val key: String,
    val path: String,
    val status: ReadStatus = ReadStatus.Waiting,
    val found: Int = 0,
    val parts: Int = 0,
)
