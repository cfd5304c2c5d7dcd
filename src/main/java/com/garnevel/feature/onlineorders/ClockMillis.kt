/*
 * Wall-clock time source returning milliseconds since the Unix epoch.
 */
package com.garnevel.feature.onlineorders

internal val clockMillis: () -> Long = System::currentTimeMillis
