/*
 * Holds one photo upload as base64 content plus its extension and file name.
 */
package com.garnevel.core.stockops

data class ParcelPhotoUpload(val contentBase64: String, val extension: String, val fileName: String)
