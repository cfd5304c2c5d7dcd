/*
 * Declares three confidence levels, in ordinal order High, Medium, Low.
 */
package com.garnevel.shelf.net

enum class Confidence { High, Medium, Low }
