/*
 * A two-way choice between Shop and Rider for a payment wait.
 */
package com.garnevel.core.fnbui.liteorders

enum class PayWait { Shop, Rider }
