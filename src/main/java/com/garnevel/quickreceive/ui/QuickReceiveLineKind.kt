/*
 * Tells whether a line is being received or returned; there are exactly two kinds.
 */
package com.garnevel.quickreceive.ui

enum class QuickReceiveLineKind { Receive, Return }
