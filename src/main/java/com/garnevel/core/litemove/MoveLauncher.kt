/*
 * Both methods take a target string and report the outcome as a Boolean.
 */
package com.garnevel.core.litemove

interface MoveLauncher {
    fun openApp(deepLink: String): Boolean
    fun openStore(storeUrl: String): Boolean
}
