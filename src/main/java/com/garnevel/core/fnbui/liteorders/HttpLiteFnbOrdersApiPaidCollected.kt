package com.garnevel.core.fnbui.liteorders

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Gửi `paid-collected` cho đơn lên máy chủ.
 *
 * Thành công thì trả `Result.success(Unit)`. Nếu máy chủ trả 404 mà nội dung không
 * chứa `NotFound` thì chốt đơn bằng [complete]. Lỗi khác trả lên dưới dạng failure
 * để màn báo cho thu ngân.
 */
suspend fun HttpLiteFnbOrdersApi.paidCollected(
    staff: String,
    cashCollectionOperationId: UUID,
    id: UUID,
): Result<Unit> = withContext(Dispatchers.IO) {
    val phatHet = runCatching {
        val than = HttpLiteFnbOrdersApi.paidSendBody(staff, null, cashCollectionOperationId)
        actions.newCall(
            builder("$queue/$id/paid-collected")
                .post(than.toRequestBody(HttpLiteFnbOrdersApi.JSON)).build()
        ).execute().use { thu ->
            if (thu.isSuccessful) true else {
                // At most 200 characters are kept; a missing body becomes empty, which yields the
                // "HTTP code" message.
                val thanLoi = thu.body?.string()?.take(200)?.trim() ?: ""
                // Only a 404 without NotFound in its body falls back; any other error, even a 404
                // naming NotFound, becomes a failure.
                if (thu.code == 404 && !thanLoi.contains("NotFound")) { false }
                else throw IllegalStateException(
                    if (thanLoi.isBlank()) "HTTP ${thu.code}" else thanLoi.removeSurrounding("\"")
                )
            }
        }
    }.getOrElse { loi -> return@withContext Result.failure(loi) }
    // false means that fallback 404, so complete's own result is returned.
    if (phatHet) Result.success(Unit) else complete(id)
}
