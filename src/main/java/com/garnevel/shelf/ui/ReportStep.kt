/*
 * Names the four stages of a report flow, and the declaration order fixes each stage's ordinal.
 */
package com.garnevel.shelf.ui

enum class ReportStep { Scan, Choose, Count, Done }
