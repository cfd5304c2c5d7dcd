/*
 * Lists the four navigation sections: Receive, Consign, Collect and Settle.
 */
package com.garnevel.quickreceive.ui

enum class ReceiveNavSection { Receive, Consign, Collect, Settle }
