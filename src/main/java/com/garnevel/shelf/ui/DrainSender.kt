package com.garnevel.shelf.ui

import com.garnevel.shelf.net.CommandAnswer
import com.garnevel.shelf.net.ShelfApi

/** Bound reference to [ShelfApi.send], used as the drain's sender. */
internal fun drainSender(client: ShelfApi): suspend (String, String) -> CommandAnswer = client::send
