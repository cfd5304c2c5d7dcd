package com.garnevel.core.litehost

/** The set of mode ids this host knows about. */
object LiteModes {

    const val FNB = "fnb"
    const val CAMPUR = "campur"
    const val QSR = "qsr"
    const val COFFEE = "coffee"
    const val SERVICE = "service"
    const val RETAIL = "retail"
    const val WAITER = "waiter"
    const val CAMPUR_WAITER = "campur_waiter"
    const val AUDIT = "audit"
    const val COUNT = "count"
    const val RECEIVE = "receive"
    const val SHELF = "shelf"

    /** Terminal mode names the backend can configure for a tablet. */
    val terminalModes: Set<String> = setOf(
        "Retail", "RetailLite", "FullService", "FullServiceLite", "MixedRice", "MixedRiceLite",
        "Qsr", "QsrLite", "Coffee", "CoffeeLite", "Service", "ServiceLite", "Waiter",
        "MixedRiceWaiter", "StockTake", "QuickReceive", "StockAudit", "ShelfRestock"
    )

    /**
     * Map a tablet's configured terminal mode to the single mode this umbrella
     * should run, or null when the terminal mode is not known.
     *
     * Terminals are named "X" and "XLite"; both name the same module, so the
     * -Lite form folds onto its base id.
     */
    fun idFor(terminalMode: String?): String? = when (terminalMode?.trim()?.lowercase()) {
        "service", "servicelite" -> SERVICE
        "coffee", "coffeelite" -> COFFEE
        "qsr", "qsrlite" -> QSR
        "mixedrice", "mixedricelite" -> CAMPUR
        "fullservice", "fullservicelite" -> FNB
        "mixedricewaiter" -> CAMPUR_WAITER
        "waiter" -> WAITER
        "stockaudit" -> AUDIT
        "stocktake" -> COUNT
        "quickreceive" -> RECEIVE
        "shelfrestock" -> SHELF
        "retail", "retaillite" -> RETAIL
        else -> null
    }

    // ---- Package-to-mode mapping ------------------------------------------

    /** Pre-umbrella package behind a module id; retail has none. */
    fun legacyPackage(id: String): String? = when (id) {
        // These five packages are all distinct and none equals the umbrella package, so
        // modeForPackage can map each back to exactly one id.
        FNB -> "com.stafy.GarneVel.FullService.Lite"
        CAMPUR -> "com.stafy.GarneVel.MixedRice.Lite"
        QSR -> "com.stafy.GarneVel.Qsr.Lite"
        COFFEE -> "com.stafy.GarneVel.Coffee.Lite"
        SERVICE -> "com.stafy.GarneVel.Service.Lite"
        else -> null
    }

    /**
     * This is built from legacyPackage over the five module ids in this order, so retail, which
     * has no legacy package, never appears.
     */
    val legacyPackages: List<String> = listOf(FNB, CAMPUR, QSR, COFFEE, SERVICE)
        .mapNotNull(::legacyPackage)

    /** Reverse of [legacyPackage]; null when the package is not a known module. */
    fun modeForPackage(pkg: String?): String? {
        // Null or blank input yields null before any package comparison.
        if (pkg.isNullOrBlank()) return null
        // The umbrella package itself maps to retail.
        if (pkg == "com.stafy.GarneVel.Lite") return RETAIL
        // The umbrella package has already returned retail above, so only the five module packages
        // are searched here; unknown packages give null.
        return listOf(FNB, CAMPUR, QSR, COFFEE, SERVICE).firstOrNull { legacyPackage(it) == pkg }
    }
}
