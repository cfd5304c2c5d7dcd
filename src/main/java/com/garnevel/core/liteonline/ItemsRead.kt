package com.garnevel.core.liteonline

/**
 * What reading a file on the server came back with.
 *
 * @property items the lines read from the file
 * @property credit the credit attached to the read, if any
 */
data class ItemsRead(
  val items: List<ReadLine>,
  val credit: ReadCredit?,
)
