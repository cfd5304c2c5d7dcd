package woyou.aidlservice.jiuiv5

// Stand-in for the vendor print service's interface (SUNMI's
// `woyou.aidlservice.jiuiv5.IWoyouService` AIDL, which the device image provides): the members
// core/hardware's SunmiPrinterConnection calls, written as the AIDL compiler would. The drawer
// calls SunmiDrawerProtocol makes by raw transaction code are answered by RecordingWoyouService.

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.RemoteException

interface IWoyouService : IInterface {

    /** Prints raw ESC/POS [data]; the outcome arrives on [callback]. */
    @Throws(RemoteException::class)
    fun sendRAWData(data: ByteArray?, callback: ICallback?)

    @get:Throws(RemoteException::class)
    val serviceVersion: String?

    /** Service-side implementation. */
    abstract class Stub : Binder(), IWoyouService {

        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            when (code) {
                TRANSACTION_getServiceVersion -> {
                    data.enforceInterface(DESCRIPTOR)
                    val version = serviceVersion
                    reply?.writeNoException()
                    reply?.writeString(version)
                }
                TRANSACTION_sendRAWData -> {
                    data.enforceInterface(DESCRIPTOR)
                    sendRAWData(data.createByteArray(), ICallback.Stub.asInterface(data.readStrongBinder()))
                    reply?.writeNoException()
                }
                else -> return super.onTransact(code, data, reply, flags)
            }
            return true
        }

        companion object {
            const val DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService"
            const val TRANSACTION_getServiceVersion = IBinder.FIRST_CALL_TRANSACTION + 2
            const val TRANSACTION_sendRAWData = IBinder.FIRST_CALL_TRANSACTION + 10

            /** The service behind [obj]: the local object, or a proxy for a remote one. */
            @JvmStatic
            fun asInterface(obj: IBinder?): IWoyouService {
                requireNotNull(obj) { "The print service connected without a binder." }
                return obj.queryLocalInterface(DESCRIPTOR) as? IWoyouService ?: Proxy(obj)
            }
        }

        private class Proxy(private val remote: IBinder) : IWoyouService {
            override fun asBinder(): IBinder = remote

            private fun <T> call(code: Int, write: (Parcel) -> Unit, read: (Parcel) -> T): T {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    write(data)
                    remote.transact(code, data, reply, 0)
                    reply.readException()
                    return read(reply)
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }

            override fun sendRAWData(data: ByteArray?, callback: ICallback?) =
                call(TRANSACTION_sendRAWData, { it.writeByteArray(data); it.writeStrongBinder(callback?.asBinder()) }) { }

            override val serviceVersion: String?
                get() = call(TRANSACTION_getServiceVersion, {}) { it.readString() }
        }
    }
}
