/*
 * Holds one page's drawing operations, each positioned absolutely in millimetres.
 */
package com.garnevel.feature.printing

data class DocumentPage(val ops: List<DrawOp>)
