package com.garnevel.core.litesignup

/** One file's read row on the progress screen. */
data class ListFile(
    val key: String,
    val name: String,
    val path: String,
    val contentType: String,
    val bytes: Long,
    val status: ReadStatus = ReadStatus.Waiting,
    val found: Int = 0,
)
