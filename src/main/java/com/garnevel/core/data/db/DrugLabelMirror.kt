package com.garnevel.core.data.db

/**
 * Row of DrugLabelMirror; the whole record is held as a Json string.
 */
data class DrugLabelMirror(
    val DrugLabelId: String,
    val ProductId: String,
    val Json: String,
)
