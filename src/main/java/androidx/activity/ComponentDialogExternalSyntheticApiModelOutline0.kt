/*
 * Wraps single Android framework calls as static functions: constructing platform objects, casting
 * an untyped value to a callback or listener interface, reading a dialog's back dispatcher, and
 * writing one field on a configuration or window layout. The object holds no state, so every
 * function is independent and can be called in any order.
 */
package androidx.activity

import android.app.NotificationChannel
import android.content.res.Configuration
import android.graphics.RenderNode
import android.hardware.camera2.params.MultiResolutionStreamInfo
import android.hardware.camera2.params.OutputConfiguration
import android.media.ApplicationMediaCapabilities
import android.util.Size
import android.view.WindowInsetsAnimationControlListener
import android.view.WindowManager
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

object `ComponentDialog$$ExternalSyntheticApiModelOutline0` {
    // Intentionally empty.
    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun newNotificationChannel(id: String?, name: CharSequence?, importance: Int): NotificationChannel = NotificationChannel(id, name, importance)

    @JvmStatic
    fun newRenderNode(name: String?): RenderNode = RenderNode(name)

    @JvmStatic
    fun newMultiResolutionStreamInfo(width: Int, height: Int, physicalCameraId: String?): MultiResolutionStreamInfo = MultiResolutionStreamInfo(width, height, physicalCameraId)

    @JvmStatic
    fun newOutputConfiguration(size: Size?, klass: Class<*>?): OutputConfiguration = OutputConfiguration(size, klass)

    @JvmStatic
    fun newApplicationMediaCapabilitiesBuilder(): ApplicationMediaCapabilities.Builder = ApplicationMediaCapabilities.Builder()

    /**
     * The nullable cast passes null through unchanged, but a non-null value that does not
     * implement the interface throws ClassCastException.
     */
    @JvmStatic
    fun toWindowInsetsAnimationControlListener(obj: Any?): WindowInsetsAnimationControlListener? = obj as WindowInsetsAnimationControlListener?

    @JvmStatic
    fun newUninitializedPropertyMapException(): InspectionCompanion.UninitializedPropertyMapException = InspectionCompanion.UninitializedPropertyMapException()

    /**
     * Same cast rule: null returns null, and any other non-matching object throws.
     */
    @JvmStatic
    fun toOnBackInvokedCallback(obj: Any?): OnBackInvokedCallback? = obj as OnBackInvokedCallback?

    @JvmStatic
    fun getOnBackInvokedDispatcher(dialog: ComponentDialog): OnBackInvokedDispatcher = dialog.onBackInvokedDispatcher

    /**
     * The cast is to a non-null type, so a null configuration throws here instead of being
     * ignored.
     */
    @JvmStatic
    fun setColorMode(configuration: Configuration?, colorMode: Int) {
        (configuration as Configuration).colorMode = colorMode
    }

    @JvmStatic
    fun setLayoutInDisplayCutoutMode(params: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
        // The field is only written on the given params object and does not itself update any
        // window.
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }
}
