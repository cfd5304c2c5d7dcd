/*
 * Kitchen paper outcomes; KitchenChitSink reports Printed, NotConfigured or Failed, never Pending.
 */
package com.garnevel.core.fnbui

enum class KitchenPaperResult { Pending, Printed, NotConfigured, Failed }
