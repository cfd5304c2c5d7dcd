package woyou.aidlservice.jiuiv5

// Stand-in for the vendor print and cash-drawer service a SUNMI device runs behind
// IWoyouService: records what it is asked to print (as ESC/POS jobs, in an EscPosRecorder) and
// keeps a simulated cash drawer. Bound under Robolectric in place of the device's service; the
// drawer answers the raw transaction codes SunmiDrawerProtocol uses.

import android.os.Parcel
import stubs.printer.EscPosRecorder

class RecordingWoyouService(
    /** Where the printed jobs and the drawer state are kept. */
    val recorder: EscPosRecorder = EscPosRecorder(),
) : IWoyouService.Stub() {

    override val serviceVersion: String = "4.0.0"

    override fun sendRAWData(data: ByteArray?, callback: ICallback?) {
        recorder.consume((data ?: ByteArray(0)).inputStream(), null)
        callback?.onRunResult(true)
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        when (code) {
            OPEN_DRAWER -> {
                data.enforceInterface(DESCRIPTOR)
                val callback = ICallback.Stub.asInterface(data.readStrongBinder())
                recorder.kickDrawer(0)
                reply?.writeNoException()
                callback?.onRunResult(true)
            }
            in DRAWER_STATUS -> {
                data.enforceInterface(DESCRIPTOR)
                reply?.writeNoException()
                reply?.writeInt(if (recorder.drawerOpen) 1 else 0)
            }
            else -> return super.onTransact(code, data, reply, flags)
        }
        return true
    }

    companion object {
        /** Transaction code of the drawer kick (SunmiDrawerProtocol.open). */
        const val OPEN_DRAWER = 25

        /** Transaction codes of the drawer-status read, one per model layout (SunmiDrawerProtocol.layout). */
        val DRAWER_STATUS = setOf(0x26, 0x29)
    }
}
