package com.garnevel.quickreceive.ui

/** Screens of the quick-receive flow. */
enum class QuickReceiveDestination { Start, Parcels, Deliveries, Settlements, VendorPicker, Scan, NewVendorItem, Documents, Review, Collect, Posted }
