/*
 * Defines an IllegalStateException subtype that always carries the fixed message "PickedUp".
 */
package com.garnevel.core.fnbui.liteorders

class LiteOrderPickedUpException : IllegalStateException("PickedUp")
