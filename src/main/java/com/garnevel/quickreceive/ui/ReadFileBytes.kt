/*
 * Reads the whole file into memory as one byte array through readBytes.
 */
package com.garnevel.quickreceive.ui

import java.io.File

private fun readFileBytes(file: File): ByteArray = file.readBytes()
