/*
 * Lists the three reasons a ServerKnownScan can carry; declaration order fixes each ordinal.
 */
package com.garnevel.core.model

enum class ServerKnownScanReason { Discontinued, Trashed, NotOnDevice }
