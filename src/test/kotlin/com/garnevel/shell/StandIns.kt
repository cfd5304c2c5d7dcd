package com.garnevel.shell

/** AppShell's handle on the stand-ins in stubs/ (the backend and the printers). */
object StandIns {
    fun startBackend(): Any? = null
    fun baseUrl(backend: Any?): String? = null
    fun stop(backend: Any?) = Unit
    fun printed(): String = "(the printer stand-ins are not in the build yet)"
    fun state(backend: Any?): String = "(the backend stand-in is not in the build yet)"
}
