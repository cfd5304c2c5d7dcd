package com.garnevel.quickreceive.ui

import kotlinx.coroutines.CoroutineScope

/** Coroutine body for QuickReceiveScreen that refreshes the view model's AI credit. */
internal fun RefreshAiCreditJob(vm: QuickReceiveViewModel): suspend CoroutineScope.() -> Unit = { vm.refreshAiCredit() }
