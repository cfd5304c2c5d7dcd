/*
 * Subclasses the AndroidX FileProvider without adding any behavior of its own.
 */
package com.garnevel.core.liteonline

import androidx.core.content.FileProvider

class LiteOnlineFileProvider : FileProvider()
