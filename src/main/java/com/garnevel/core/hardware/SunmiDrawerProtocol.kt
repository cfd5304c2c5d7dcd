/*
 * Sends raw Binder transactions to an IWoyouService binder to open the drawer or read its state.
 * It also decides, from the model and the service version, which devices support a status read.
 */
package com.garnevel.core.hardware

import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import woyou.aidlservice.jiuiv5.ICallback

internal object SunmiDrawerProtocol {
    /**
     * Model names are uppercased with spaces removed, so "t2 mini" matches "T2MINI"; unknown
     * models give null.
     */
    fun layout(model: String): Int? = when (model.uppercase().replace(" ", "")) {
        "S2", "T2", "T1" -> 0x26
        "T2MINI", "T1MINI" -> 0x29
        else -> null
    }

    fun statusSupported(model: String, serviceVersion: String): Boolean {
        // Only the first run of digits counts, so "4.1.2" gives 4; no digits, or too many for an
        // Int, give false.
        val revision = Regex("[0-9]+").find(serviceVersion)?.value?.toIntOrNull() ?: return false
        val family = model.uppercase().replace(" ", "")
        return family in setOf("S2", "T2", "T2MINI") && revision >= 4
    }

    @Throws(RemoteException::class)
    fun open(binder: IBinder, callback: ICallback): Boolean = transact(binder, 25, {
        it.writeStrongBinder(callback.asBinder())
    }) { true } ?: false

    @Throws(RemoteException::class)
    fun state(binder: IBinder, position: Int): DrawerState =
        transact(binder, position, {}) {
            when (it.readInt()) {
                0 -> DrawerState.Closed
                1 -> DrawerState.Open
                else -> DrawerState.Unknown
            }
        } ?: DrawerState.Unsupported

    @Throws(RemoteException::class)
    private fun <T> transact(
        binder: IBinder,
        position: Int,
        write: (Parcel) -> Unit,
        read: (Parcel) -> T,
    ): T? {
        val request = Parcel.obtain()
        val response = Parcel.obtain()
        return try {
            request.writeInterfaceToken("woyou.aidlservice.jiuiv5.IWoyouService")
            write(request)
            // A false transact or any RuntimeException, such as one rethrown by readException,
            // returns null. RemoteException still propagates, and both parcels are always
            // recycled.
            if (!binder.transact(position, request, response, 0)) return null
            response.readException()
            read(response)
        } catch (_: RuntimeException) {
            null
        } finally {
            request.recycle()
            response.recycle()
        }
    }
}
