/*
 * Decodes an image file into a Compose ImageBitmap; a null decode result and any thrown exception
 * both yield null.
 */
package com.garnevel.core.litesignup.ui

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** 读已保存的图片文件；解码失败返回 null。 */
internal suspend fun loadPictureBitmap(path: String): ImageBitmap? = runCatching {
    BitmapFactory.decodeFile(path)?.asImageBitmap()
}.getOrNull()
