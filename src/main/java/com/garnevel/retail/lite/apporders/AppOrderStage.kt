package com.garnevel.retail.lite.apporders

/**
 * The fulfilment stage of an app order.
 */
enum class AppOrderStage { New, WaitingForCustomer, Pack, Ready, Done, Closed }
