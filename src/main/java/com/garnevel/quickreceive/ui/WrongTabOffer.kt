/*
 * Two choices of tab to move to: Consign or Receive.
 */
package com.garnevel.quickreceive.ui

enum class WrongTabOffer { MoveToConsign, MoveToReceive }
