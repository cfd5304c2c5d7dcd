package com.garnevel.core.litesignup

/**
 * Declaration order fixes ordinal and compareTo, so reordering changes both.
 */
internal enum class ReadStatus { Waiting, Reading, Read, Failed }
