/*
 * Holds two no-argument callbacks, one for the camera and one for the gallery.
 */
package com.garnevel.core.liteonline

class ScreeningPhotoPicker(val camera: () -> Unit, val gallery: () -> Unit)
