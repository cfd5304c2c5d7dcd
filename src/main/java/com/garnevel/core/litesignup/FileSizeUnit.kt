package com.garnevel.core.litesignup

/** Units for a file size. */
enum class FileSizeUnit { Bytes, KB, MB }
