package com.garnevel.retail.lite.apporders

/**
 * One line's answer: the item is there or it is out.
 */
enum class LineAnswer {
    Have,

    Out,
}
