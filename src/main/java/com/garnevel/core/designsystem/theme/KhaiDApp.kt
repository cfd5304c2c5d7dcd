package com.garnevel.core.designsystem.theme

/** The Khai-D apps; each selects its own hue family. */
enum class KhaiDApp { Waiter, Stall, Count, Audit, Receive, Vendor, CampurWaiter, Kitchen, Shelf }
