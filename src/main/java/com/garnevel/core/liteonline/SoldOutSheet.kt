/*
 * Shows a bottom sheet of quick actions for one menu item: it flips the item's sold-out-today flag
 * and its shown-on-app flag through OnlineShopClient. SoldOutSheet owns the busy and error state
 * and runs each client call on the io dispatcher. SoldOutSheetFrame supplies the modal sheet, and
 * SoldOutSheetContent draws the UI purely from its parameters and callbacks. A successful call
 * hands the returned MenuItem to onChanged and then closes the sheet. A failure keeps the sheet
 * open and shows the error inside it.
 */
package com.garnevel.core.liteonline

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.math.BigDecimal

/**
 * Bottom sheet thao tác nhanh cho một món: đánh dấu hết hàng hôm nay (hoặc bán lại) và
 * ẩn/hiện món trên app. Thành công thì báo [onChanged] rồi đóng tờ.
 */
@Composable
fun SoldOutSheet(
    client: OnlineShopClient,
    productId: String,
    name: String,
    price: BigDecimal,
    currency: String,
    onDismiss: () -> Unit,
    colors: LiteOnlineColors = LiteOnlineColors.fnb,
    soldOutToday: Boolean = false,
    online: Boolean = true,
    onChanged: (MenuItem) -> Unit = {},
    io: CoroutineDispatcher = Dispatchers.IO,
) {
    // The scope is bound to this composition, so its coroutines are cancelled when the sheet
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Shared by both actions and passed to the action buttons. It is true from launch until the
    // finally block.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<OnlineError?>(null) }
    // Bỏ qua khi đang chạy; lỗi hiện ngay trong tờ, thành công thì báo và đóng.
    fun call(next: Boolean) {
        // busy is set synchronously before launching. A second tap, even in the same frame,
        // returns here instead of sending a duplicate request.
        if (busy) return
        busy = true
        // Clears the previous failure so a retry starts with no message.
        error = null
        scope.launch {
            try {
                // next is the target state, not a toggle command. The caller passes !soldOutToday,
                // so an item shown with soldOutToday = false sends true.
                val updated = withContext(io) { client.setSoldOut(productId, next) }
                // onChanged runs before onDismiss, so the caller receives the updated item before
                // the sheet closes. Both run back on the scope's context after withContext
                // returns.
                onChanged(updated)
                onDismiss()
            } catch (e: Exception) {
                // Any exception is mapped through errorOf and stored in error. The sheet stays
                // open, so the user can retry.
                error = errorOf(e)
            } finally {
                // Runs on success and failure alike, so the buttons are re-enabled either way.
                busy = false
            }
        }
    }

    // Same flow as call but uses setOnline. Because it checks the same busy flag, the two actions
    // never run at the same time.
    fun callOnline(next: Boolean) {
        if (busy) return
        busy = true
        error = null
        scope.launch {
            try {
                val updated = withContext(io) { client.setOnline(productId, next) }
                onChanged(updated)
                onDismiss()
            } catch (e: Exception) {
                error = errorOf(e)
            } finally {
                busy = false
            }
        }
    }

    SoldOutSheetFrame(onDismiss = onDismiss) {
        // The soldOut and online flags are the initial parameters, not the returned item. Labels
        // change only when the caller recomposes with new values.
        SoldOutSheetContent(
            name = name,
            price = OnlineFormat.money(price, currency),
            soldOut = soldOutToday,
            online = online,
            colors = colors,
            busy = busy,
            error = error,
            onSoldOut = { call(!soldOutToday) },
            onHide = { callOnline(!online) },
            onClose = onDismiss,
        )
    }
}

/** Khung tờ đáy riêng: tắt quai kéo mặc định, nội dung tự dựng quai kéo của mình. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SoldOutSheetFrame(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // skipPartiallyExpanded = true opens the sheet straight to full height, with no half-open
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // dragHandle = null removes the default handle, so only the handle drawn in
    // SoldOutSheetContent appears.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.White,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        dragHandle = null,
    ) {
        content()
    }
}

/**
 * Stateless: every value and action comes from parameters, so it can be rendered without a client
 * or coroutine.
 */
@Composable
fun SoldOutSheetContent(
    name: String, price: String, soldOut: Boolean, online: Boolean, colors: LiteOnlineColors,
    busy: Boolean, error: OnlineError?,
    onSoldOut: () -> Unit, onHide: () -> Unit, onClose: () -> Unit,
) {
    // Makes colors the value of LocalOnlineColors for everything inside the column.
    CompositionLocalProvider(LocalOnlineColors provides colors) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 22.dp)
                .tag("soldOutSheet"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Quai kéo.
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .width(44.dp)
                    .height(5.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color(0xFFDDE2EA)),
            )

            // weight(1f) lets the text column take the width left after the art.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                SoldOutArt(Color(0xFFE6867B))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text(name, style = OnlineType.bar.copy(fontSize = 20.sp), color = colors.ink)
                    Text(price, style = OnlineType.rowSub.copy(fontSize = 13.sp), color = colors.muted)
                }
            }

            // Drawn only while error is non-null, above the action buttons.
            error?.let { OnlineError(errorText(it)) }

            // Hết hàng hôm nay / bán lại.
            OnlineButton(
                text = stringResource(if (soldOut) R.string.lon_back_on_sale else R.string.lon_sold_out_today),
                onClick = onSoldOut,
                modifier = Modifier.tag("soldOutToday"),
                kind = if (soldOut) OnlineButtonKind.Primary else OnlineButtonKind.Khai,
                busy = busy,
            )
            // Ẩn / hiện món trên app.
            OnlineButton(
                text = stringResource(if (online) R.string.lon_hide_from_app else R.string.lon_show_on_app),
                onClick = onHide,
                modifier = Modifier.tag("soldOutHide"),
                kind = OnlineButtonKind.Line,
                busy = busy,
                height = 48.dp,
            )
            // Calls onClose directly, which in SoldOutSheet is onDismiss, without any client call.
            OnlineButton(
                text = stringResource(R.string.lon_close),
                onClick = onClose,
                modifier = Modifier.tag("soldOutClose"),
                kind = OnlineButtonKind.Quiet,
            )
        }
    }
}
