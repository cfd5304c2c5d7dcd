/*
 * Subclasses FileProvider with no added behavior, so all of its work comes from the parent class.
 */
package com.garnevel.core.liteonline

import androidx.core.content.FileProvider

class ScreeningFileProvider : FileProvider()
