package com.garnevel.quickreceive

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garnevel.core.stockops.ConnectedReceiptEvidenceDto
import com.garnevel.core.stockops.automationId
import com.garnevel.quickreceive.data.ConnectedDeliveryEntity
import com.garnevel.quickreceive.data.ConnectedDeliveryLineEntity
import com.garnevel.quickreceive.data.ConnectedReceiptEntity
import com.garnevel.quickreceive.di.AppContainer
import com.garnevel.quickreceive.di.ConnectedReceiptRejectedException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

/**
 * A connected receipt the back office refused because a vendor barcode already belongs to
 * another product. [operationId] is the receipt the refusal is for.
 */
data class ConnectedCollision(
    val error: ConnectedReceiptRejectedException,
    val operationId: UUID,
)

/** What a half-done connected receipt keeps between visits: who receives, the note, the lines. */
data class ConnectedReceiptDraftSnapshot(
    val operationId: String?,
    val receiverName: String,
    val receiptNote: String,
    /** Accepted quantity text by delivery line id. */
    val accepted: Map<String, String>,
    /** Line notes by delivery line id. */
    val notes: Map<String, String>,
    /** Mapping choice by vendor product ([mappingChoiceKey]). */
    val mappings: Map<String, MappingDraft>,
)

/**
 * Turns a picked photo into receipt evidence: decoded, bounded in size, re-encoded as JPEG so the
 * same picture always gives the same bytes, and hashed.
 */
class ConnectedEvidenceCanonicalizer(context: Context) {
    private val resolver = context.applicationContext.contentResolver

    /** The evidence for the image at [uri], stored under [storeId]. */
    fun canonicalize(uri: Uri, evidenceId: UUID, storeId: String): ConnectedReceiptEvidenceDto {
        val type = resolver.getType(uri)
        require(type == null || isSupportedEvidenceImage(type)) { "Unsupported evidence type: $type" }
        val raw = resolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException("Could not read evidence")
        require(raw.size <= MAX_SOURCE_BYTES) { "Evidence image is too large" }
        val decoded = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: throw IOException("Evidence is not an image")
        val scaled = scaleDown(decoded)
        val jpeg = ByteArrayOutputStream().use { out ->
            scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
            out.toByteArray()
        }
        val sha256 = MessageDigest.getInstance("SHA-256").digest(jpeg).joinToString("") { "%02x".format(it) }
        return ConnectedReceiptEvidenceDto(
            evidenceId = evidenceId,
            storeId = storeId,
            contentType = "image/jpeg",
            note = null,
            fileName = "$evidenceId.jpg",
            contentBase64 = Base64.encodeToString(jpeg, Base64.NO_WRAP),
            contentSha256 = sha256,
        )
    }

    private fun scaleDown(bitmap: Bitmap): Bitmap {
        val longest = maxOf(bitmap.width, bitmap.height)
        if (longest <= MAX_EDGE_PX) return bitmap
        val ratio = MAX_EDGE_PX.toFloat() / longest
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * ratio).toInt().coerceAtLeast(1),
            (bitmap.height * ratio).toInt().coerceAtLeast(1),
            true,
        )
    }

    private companion object {
        const val MAX_SOURCE_BYTES = 20 * 1024 * 1024
        const val MAX_EDGE_PX = 1600
        const val JPEG_QUALITY = 85
    }
}

/** The body of a delivery row: its name and, once confirmed, where its receipt stands. */
@Composable
fun ColumnScope.ConnectedDeliveryCardContent(
    item: ConnectedDeliveryEntity,
    receipt: ConnectedReceiptEntity?,
    container: AppContainer,
    status: MutableState<String>,
    coroutineScope: CoroutineScope,
    deliveries: MutableState<List<ConnectedDeliveryEntity>>,
    receiptStates: MutableState<Map<String, ConnectedReceiptEntity>>,
    selected: MutableState<ConnectedDeliveryEntity?>,
    pendingQuantity: MutableState<BigDecimal>,
) {
    Column(Modifier.padding(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(item.displayName, style = MaterialTheme.typography.titleMedium, modifier = Modifier.automationId("connectedDelivery_" + item.deliveryId))
        Text(item.status + " · " + item.updatedAt, style = MaterialTheme.typography.labelSmall)
        ConnectedReceiptStatus(
            receipt = receipt,
            container = container,
            onStatusChange = { status.value = it },
            onRefresh = { loadCached(coroutineScope, container, deliveries, receiptStates, selected, pendingQuantity) },
        )
    }
}

/** The label of a line's note field: the short-reason prompt when less was accepted. */
@Composable
internal fun ConnectedShortReasonLabel(labelRes: Int) {
    Text(stringResource(labelRes))
}

/** Keeps the typed accepted quantity of [line] and saves the draft. */
internal class AcceptedLineInput(
    private val accepted: SnapshotStateMap<String, String>,
    private val line: ConnectedDeliveryLineEntity,
    private val delivery: ConnectedDeliveryEntity,
    private val notes: SnapshotStateMap<String, String>,
    private val mappings: SnapshotStateMap<String, MappingDraft>,
    private val scope: CoroutineScope,
    private val receiptOperationId: MutableState<UUID>,
    private val receiver: MutableState<String>,
    private val receiptNote: MutableState<String>,
    private val container: AppContainer,
) : (String) -> Unit {
    override fun invoke(value: String) {
        accepted[line.deliveryLineId] = value
        persistDraft(accepted, notes, mappings, scope, receiptOperationId, receiver, receiptNote, container, delivery)
    }
}

/** Keeps the typed note of [line] and saves the draft. */
internal class NoteLineInput(
    private val notes: SnapshotStateMap<String, String>,
    private val line: ConnectedDeliveryLineEntity,
    private val delivery: ConnectedDeliveryEntity,
    private val accepted: SnapshotStateMap<String, String>,
    private val mappings: SnapshotStateMap<String, MappingDraft>,
    private val scope: CoroutineScope,
    private val receiptOperationId: MutableState<UUID>,
    private val receiver: MutableState<String>,
    private val receiptNote: MutableState<String>,
    private val container: AppContainer,
) : (String) -> Unit {
    override fun invoke(value: String) {
        notes[line.deliveryLineId] = value
        persistDraft(accepted, notes, mappings, scope, receiptOperationId, receiver, receiptNote, container, delivery)
    }
}

/** Turns registering the vendor's barcode on the mapped product on or off, and saves the draft. */
internal class VendorBarcodeSwitch(
    private val mappings: SnapshotStateMap<String, MappingDraft>,
    private val line: ConnectedDeliveryLineEntity,
    private val mapping: MappingDraft,
    private val delivery: ConnectedDeliveryEntity,
    private val accepted: SnapshotStateMap<String, String>,
    private val notes: SnapshotStateMap<String, String>,
    private val scope: CoroutineScope,
    private val receiptOperationId: MutableState<UUID>,
    private val receiver: MutableState<String>,
    private val receiptNote: MutableState<String>,
    private val container: AppContainer,
) : (Boolean) -> Unit {
    override fun invoke(register: Boolean) {
        mappings[mappingChoiceKey(line)] = mapping.copy(registerVendorBarcode = register)
        persistDraft(accepted, notes, mappings, scope, receiptOperationId, receiver, receiptNote, container, delivery)
    }
}
