/*
 * Clears the outbox and then the cached documents; if the outbox wipe throws, the cached documents
 * are left as they were.
 */
package com.garnevel.quickreceive.di

suspend fun AppContainer.wipeSettingsData() {
    outbox.wipe()
    wipeCachedDocuments()
}
