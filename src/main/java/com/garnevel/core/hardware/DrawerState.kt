/*
 * Drawer positions, plus Unsupported and Unknown for replies that cannot be mapped.
 */
package com.garnevel.core.hardware

enum class DrawerState { Open, Closed, Unsupported, Unknown }
