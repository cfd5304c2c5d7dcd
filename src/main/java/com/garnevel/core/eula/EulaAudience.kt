package com.garnevel.core.eula

/**
 * Which set of EULAs an app presents. [wire] is the audience's serialized value.
 */
enum class EulaAudience(val wire: String) {
    /**
     * The wire value is serialized, so renaming a constant keeps its stored form.
     */
    Shop("shop"),

    Customer("customer"),

    Rider("rider"),
}
