package com.garnevel.core.fnbui.liteorders

import com.garnevel.core.fnbui.KhaiCounterClient
import com.garnevel.core.model.KhaiDecision
import com.garnevel.core.model.OrderRequest
import java.util.UUID

/**
 * Đơn app F&B của shop. Lệnh trả [Result] **có thể lỗi** — caller phải thông báo khi rớt,
 * không coi như đã đổi trạng thái.
 */
interface LiteFnbOrdersApi {
    /** Công cụ quầy KHAI; mặc định null. */
    val counterTools: KhaiCounterClient? get() = null
    /**
     * Unlike the methods with default bodies, propose, reject and the status calls must be
     * implemented. A failed Result means the order state must not be treated as changed. A null
     * readyInMinutes means no time is given.
     */
    suspend fun propose(
        order: OrderRequest,
        lines: List<KhaiDecision>,
        soldOut: Set<UUID>,
        staff: String,
        readyInMinutes: Int? = null,
    ): Result<Unit>
    /** Bếp xác nhận đơn; [readyInMinutes] tùy chọn. */
    suspend fun accept(id: UUID, readyInMinutes: Int? = null): Result<Unit>
    /**
     * Takes the same soldOut set shape as propose, so one set of item ids can serve both paths.
     * Reject has no default body.
     */
    suspend fun reject(id: UUID, code: String, soldOut: Set<UUID>): Result<Unit>
    /** Bếp xong món. */
    suspend fun ready(id: UUID): Result<Unit>
    /** Tạm đóng / mở lại cửa hàng. */
    suspend fun pause(storeId: UUID): Result<LiteShopStatus>
    /**
     * Counterpart of pause. Callers should show the returned LiteShopStatus rather than assume the
     * shop is open.
     */
    suspend fun resume(storeId: UUID): Result<LiteShopStatus>
    /** Đơn app của shop trong ngày. */
    suspend fun today(storeId: UUID): List<LiteAppOrder>?
    /** Hoàn tất đơn. */
    suspend fun complete(id: UUID): Result<Unit>
    /** Hủy đơn với [reasonCode]; mặc định không hỗ trợ. */
    suspend fun cancel(id: UUID, reasonCode: String): Result<Unit> =
        Result.failure(UnsupportedOperationException("cancel"))
    /** Xác nhận đã nhận thanh toán. */
    suspend fun paymentReceived(id: UUID, staff: String): Result<Unit>
    /** Giao món đi. */
    suspend fun dispatch(id: UUID): Result<Unit>
    /** Đã giao xong. */
    suspend fun delivered(id: UUID): Result<Unit>
    /** Xác nhận đơn trả trước; mặc định như [accept]. */
    suspend fun acceptPayFirst(id: UUID, readyInMinutes: Int? = null): Result<Unit> =
        accept(id, readyInMinutes)
    /** Xác nhận đơn giao hàng; mặc định như [accept], bỏ qua [change]. */
    suspend fun acceptDelivery(id: UUID, readyInMinutes: Int, change: Map<String, Any>?): Result<Unit> =
        accept(id, readyInMinutes)
    /** Đơn đã trả tiền, gửi bếp; mặc định không hỗ trợ. */
    suspend fun paidSendToKitchen(id: UUID, staff: String, readyInMinutes: Int? = null): Result<Unit> =
        Result.failure(UnsupportedOperationException("paid-send-to-kitchen"))
    /** Đã thu đủ tiền; mặc định gọi [complete]. */
    suspend fun paidCollected(
        id: UUID, staff: String, cashCollectionOperationId: UUID? = null,
    ): Result<Unit> = complete(id)
    /** Phiếu thanh toán của đơn (dạng byte). */
    suspend fun paymentSlip(id: UUID): ByteArray?
    /** Chi tiết một đơn; mặc định null. */
    suspend fun order(id: UUID): LiteAppOrder? = null
    /** Hồ sơ cửa hàng. */
    suspend fun listing(storeId: UUID): Result<FnbListing>
    /**
     * On success the Result carries a listing; callers should prefer it over the argument they
     * passed in.
     */
    suspend fun saveListing(storeId: UUID, listing: FnbListing): Result<FnbListing>
    /**
     * Also returns the whole FnbListing, so the QR text can be saved without a separate
     * saveListing call.
     */
    suspend fun savePaymentQr(storeId: UUID, qrText: String): Result<FnbListing>
    /** Trạng thái cửa hiện tại. */
    suspend fun status(storeId: UUID): Result<LiteShopStatus>
}
