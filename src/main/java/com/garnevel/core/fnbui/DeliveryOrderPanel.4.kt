package com.garnevel.core.fnbui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.model.DeliveryOrderDraft
import com.garnevel.core.model.DeliveryOrderRules
import com.garnevel.core.model.DeliveryPricingMode
import com.garnevel.core.model.DeliveryPricingSnapshot
import com.garnevel.core.model.DeliveryQuote

/**
 * การ์ดแจ้งว่าที่อยู่อยู่นอกพื้นที่จัดส่ง — แสดงเหตุผล (ระยะทางเกินหรือนอกโซน)
 * และให้เลือกเปลี่ยนเป็นรับเอง หรือใช้ที่อยู่อื่น
 */
@Composable
private fun OutsideArea(
    draft: DeliveryOrderDraft,
    quote: DeliveryQuote,
    snapshot: DeliveryPricingSnapshot,
    onSwitchToPickup: () -> Unit,
    onDifferentAddress: () -> Unit,
) {
    val c = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(c.errorContainer)
            .padding(16.dp)
            .fnbTestTag("deliveryOutsideArea"),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon is decorative (no content description); the title and reason text carry the
        // meaning.
        Icon(Icons.Outlined.Place, null, modifier = Modifier.size(40.dp), tint = c.error)
        // weight(1f) gives the text column the width left after the 40dp icon, so long addresses
        // and reasons wrap instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                stringResource(R.string.dlv_outside_title),
                color = c.onErrorContainer,
                fontSize = 17.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            // A blank address becomes "-" so neither message shows an empty slot where the address
            // goes.
            val addr = DeliveryOrderRules.addressLine(draft).ifBlank { "-" }
            // The distance-based reason is used only in Distance pricing mode when a distance was
            // computed. Any other case, including Distance mode with no distance, falls back to
            // the generic out-of-zone message.
            val reason = if (snapshot.pricing.mode == DeliveryPricingMode.Distance && quote.distanceKm != null) {
                // The distanceKm read is non-null by the condition just above. The limit shown is
                // the snapshot's maxKm, not a value from the quote.
                stringResource(
                    R.string.dlv_outside_km,
                    addr,
                    km(quote.distanceKm!!),
                    snapshot.pricing.maxKm,
                )
            } else {
                stringResource(R.string.dlv_outside_zone, addr)
            }
            Text(reason, color = c.onErrorContainer, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Button(
                    onClick = onSwitchToPickup,
                    modifier = Modifier.height(44.dp).fnbTestTag("btnDeliverySwitchPickup"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = c.onErrorContainer),
                ) { Text("รับเอง ➜", fontWeight = FontWeight.Bold) }
                // The faint outline keeps this option visually secondary to the filled pickup
                // button.
                OutlinedButton(
                    onClick = onDifferentAddress,
                    modifier = Modifier.height(44.dp).fnbTestTag("btnDeliveryDifferentAddress"),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, c.onErrorContainer.copy(alpha = 0.35f)),
                ) { Text(stringResource(R.string.dlv_different_address), color = c.onErrorContainer, fontWeight = FontWeight.Bold) }
            }
        }
    }
}
