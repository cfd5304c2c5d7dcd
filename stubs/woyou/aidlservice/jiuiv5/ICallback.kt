/*
 * Carries the print service's four results to a callback over Binder. A local Stub subclass gets
 * each call by its transaction code, checks the interface token, and reads the arguments from the
 * parcel. asInterface wraps a remote binder in a Proxy, which writes the token and the arguments
 * and sends each call one-way, with no reply parcel.
 */
package woyou.aidlservice.jiuiv5

// Stand-in for the vendor print service's callback interface (SUNMI's
// `woyou.aidlservice.jiuiv5.ICallback` AIDL, which the device image provides): the members
// core/hardware's SunmiPrinterConnection implements, written as the AIDL compiler would.

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.RemoteException

interface ICallback : IInterface {

    @Throws(RemoteException::class)
    fun onRunResult(isSuccess: Boolean)

    @Throws(RemoteException::class)
    fun onReturnString(result: String?)

    @Throws(RemoteException::class)
    fun onRaiseException(code: Int, msg: String?)

    @Throws(RemoteException::class)
    fun onPrintResult(code: Int, msg: String?)

    /** Local-side implementation, delivered to the service as a binder. */
    abstract class Stub : Binder(), ICallback {

        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code in TRANSACTION_onRunResult..TRANSACTION_onPrintResult) data.enforceInterface(DESCRIPTOR)
            when (code) {
                TRANSACTION_onRunResult -> onRunResult(data.readInt() != 0)
                TRANSACTION_onReturnString -> onReturnString(data.readString())
                TRANSACTION_onRaiseException -> onRaiseException(data.readInt(), data.readString())
                TRANSACTION_onPrintResult -> onPrintResult(data.readInt(), data.readString())
                else -> return super.onTransact(code, data, reply, flags)
            }
            return true
        }

        companion object {
            const val DESCRIPTOR = "woyou.aidlservice.jiuiv5.ICallback"
            const val TRANSACTION_onRunResult = IBinder.FIRST_CALL_TRANSACTION
            const val TRANSACTION_onReturnString = IBinder.FIRST_CALL_TRANSACTION + 1
            const val TRANSACTION_onRaiseException = IBinder.FIRST_CALL_TRANSACTION + 2
            const val TRANSACTION_onPrintResult = IBinder.FIRST_CALL_TRANSACTION + 3

            /** The callback behind [obj]: the local object, or a proxy that sends one-way calls. */
            @JvmStatic
            fun asInterface(obj: IBinder?): ICallback? {
                if (obj == null) return null
                return obj.queryLocalInterface(DESCRIPTOR) as? ICallback ?: Proxy(obj)
            }
        }

        private class Proxy(private val remote: IBinder) : ICallback {
            override fun asBinder(): IBinder = remote

            private fun send(code: Int, write: (Parcel) -> Unit) {
                val data = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    write(data)
                    remote.transact(code, data, null, IBinder.FLAG_ONEWAY)
                } finally {
                    data.recycle()
                }
            }

            override fun onRunResult(isSuccess: Boolean) = send(TRANSACTION_onRunResult) { it.writeInt(if (isSuccess) 1 else 0) }
            override fun onReturnString(result: String?) = send(TRANSACTION_onReturnString) { it.writeString(result) }
            override fun onRaiseException(code: Int, msg: String?) = send(TRANSACTION_onRaiseException) { it.writeInt(code); it.writeString(msg) }
            override fun onPrintResult(code: Int, msg: String?) = send(TRANSACTION_onPrintResult) { it.writeInt(code); it.writeString(msg) }
        }
    }
}
