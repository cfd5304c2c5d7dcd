package com.garnevel.core.liteonline

/**
 * What the vendor is allowed to upload to have their items set up, and how we
 * tell those files apart.
 */
object ItemFiles {

  /** The accepted types: PDF, CSV, Excel, or a photo. */
  const val PDF = "application/pdf"

  const val CSV = "text/csv"

  const val XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

  const val JPEG = "image/jpeg"

  const val PNG = "image/png"

  /** The largest file accepted, 10 MB. */
  const val MAX_BYTES = 10 * 1024 * 1024

  /** What the system file picker is asked for. */
  val PICKER_TYPES =
    arrayOf(
      PDF,
      CSV,
      "text/comma-separated-values",
      "text/plain",
      XLSX,
      JPEG,
      PNG,
    )

  /**
   * The type of a file, or null if it is not one this app accepts.
   *
   * The file name's extension decides first; [reported] is asked only when the
   * name offers nothing recognisable.
   */
  fun contentType(fileName: String?, reported: String?): String? =
    when (fileName.orEmpty().substringAfterLast('.', "").lowercase()) {
      "pdf" -> PDF
      "csv" -> CSV
      "xlsx" -> XLSX
      "png" -> PNG
      "jpg",
      "jpeg",
      -> JPEG
      else -> when (reported?.substringBefore(';')?.trim()?.lowercase()) {
        // The reported type is consulted only when the extension is unrecognised. Parameters after
        // ';' are dropped, so "text/csv; charset=utf-8" gives CSV.
        PDF -> PDF
        CSV, "text/comma-separated-values" -> CSV
        XLSX -> XLSX
        PNG -> PNG
        "image/jpg", JPEG -> JPEG
        else -> null
      }
    }

  /**
   * This expects a value already passed through contentType, so "image/jpg" is no longer seen
   * here.
   */
  fun isPhoto(type: String?): Boolean = type == JPEG || type == PNG
}
