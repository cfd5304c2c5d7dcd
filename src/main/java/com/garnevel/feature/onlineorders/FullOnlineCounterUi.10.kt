package com.garnevel.feature.onlineorders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.core.fnbui.AlarmOrder
import com.garnevel.core.fnbui.AlarmPhase
import com.garnevel.core.fnbui.OrderAlarmSnapshot
import com.garnevel.core.model.DeliveryOptions
import com.garnevel.core.model.OrderLine
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import com.garnevel.core.posui.automationId
import java.math.BigDecimal
import java.util.UUID

/**
 * テスト印刷用の見本注文。固定IDとチャネル"TEST"で、[OrderRequestStatus.Accepted]・持ち帰りとして組み立て、
 * 指定された商品を数量1で1行だけ含む。
 */
internal fun fullOnlinePrintTestOrder(itemName: String): OrderRequest = OrderRequest(
    id = UUID.fromString("019a85c0-0000-7000-8000-000000000001"),
    channel = "TEST",
    status = OrderRequestStatus.Accepted,
    delivery = DeliveryOptions.PickUp,
    items = listOf(OrderLine(name = itemName, quantity = BigDecimal.ONE)),
)

/**
 * 伝票印刷専用モードの着信アラーム。[snapshot]がアイドルでなく待ち注文がある間だけ、
 * 画面上部に待ち件数・先頭注文の番号/金額と「表示」ボタンを持つバナーを出す。
 * ボタンを押すと先頭の待ち注文を[onOpen]へ渡す。
 */
@Composable
fun SlipOnlyOnlineAlarm(snapshot: OrderAlarmSnapshot, onOpen: (AlarmOrder) -> Unit) {
    // Either condition hides the banner entirely. Returning on an empty list also keeps first()
    // below from throwing NoSuchElementException.
    if (snapshot.phase == AlarmPhase.Idle || snapshot.waiting.isEmpty()) return
    // Only the head of the queue is shown and handed to onOpen; the other waiting orders appear
    // only in the badge count.
    val order = snapshot.waiting.first().order
    // 画面全体に重ね、バナーは上端中央に寄せる。
    Box(Modifier.fillMaxSize()) {
        Surface(
            modifier = Modifier.align(Alignment.TopCenter).padding(16.dp).automationId("orderAlarmBanner"),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.inverseSurface,
            contentColor = MaterialTheme.colorScheme.inverseOnSurface,
            shadowElevation = 8.dp,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The badge counts every waiting order, so with three queued it reads "3" while
                // the text and button cover only the first.
                Badge(containerColor = Color(0xFFB91C1C)) { Text(snapshot.waiting.size.toString()) }
                Text(stringResource(R.string.onl_new_order_toast) + " " + order.number, fontWeight = FontWeight.Bold)
                // A null amount omits the amount text rather than showing zero, and the button
                // moves left into its place.
                order.amount?.let { amount -> Text(moneyText(amount)) }
                // 操作ボタンは最低48.dpの高さを確保する。
                Button(
                    onClick = { onOpen(order) },
                    modifier = Modifier.heightIn(min = 48.dp).automationId("btnAlarmView"),
                ) { Text(stringResource(R.string.onl_alarm_open)) }
            }
        }
    }
}
