/*
 * Shows a Compose screen that links one vendor catalog item to a retail product, either by
 * choosing a listed suggestion or search result or by filling a form that describes a new product.
 * Search text, draft form fields, the replacement code and the barcode toggle live in remembered
 * state inside the screen, and results reach the caller only through the callbacks. Scans arrive
 * through the scanSink handler and run a search. Picking a product goes through mapOrReplace,
 * which calls registerFor to decide barcode registration. The create form is validated on every
 * recomposition and becomes a ConnectedProductDraftDto for onCreate.
 */
package com.garnevel.quickreceive

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.garnevel.core.stockops.ConnectedProductDraftDto
import com.garnevel.core.stockops.ConnectedRetailProductDto
import com.garnevel.core.stockops.ConnectedSuggestedProductDto
import java.math.BigDecimal
import java.util.UUID

/**
 * Maps a vendor catalog item to a retail product: the operator picks one of the
 * [suggestions], one of the free-text [searchResults], or switches to a form that creates
 * a new product online.
 *
 * In replacement mode ([isReplacement]) the operator first enters the replaced product's
 * code, and [onReplaceExisting] fires with the picked product plus that code.
 */
@Composable
fun ProductMappingScreen(
    vendorProductName: String,
    vendorSku: String,
    vendorBarcode: String?,
    vendorSellingPrice: BigDecimal?,
    suggestions: List<ConnectedSuggestedProductDto>,
    searchResults: List<ConnectedRetailProductDto>,
    onSearch: (String) -> Unit,
    onMapExisting: (ConnectedRetailProductDto, registerVendorBarcode: Boolean) -> Unit,
    onCreate: (ConnectedProductDraftDto) -> Unit,
    onCancel: () -> Unit,
    isReplacement: Boolean = false,
    onReplaceExisting: (
        replacementProduct: ConnectedRetailProductDto,
        replacedProductCode: String,
        registerVendorBarcode: Boolean,
    ) -> Unit = { product, _, registerBarcode -> onMapExisting(product, registerBarcode) },
    scanSink: ((((String) -> Unit)?)) -> Unit = {},
) {
    // Held without keys, so typed text survives recomposition, and any scan overwrites it.
    var searchQuery by remember { mutableStateOf("") }

    // A scan in this screen feeds the search box exactly as a typed query would; the
    // search text follows the scanned value, so the operator sees what was searched.
    DisposableEffect(Unit) {
        // Keyed on Unit, so the handler is registered once per entry into composition and keeps
        // the onSearch passed on that first composition; a scan skips the two-character minimum
        // enforced by the search button.
        scanSink { scanned ->
            searchQuery = scanned
            onSearch(scanned)
        }
        // Handing back null tells the caller to stop routing scans here once the screen leaves
        // composition.
        onDispose { scanSink(null) }
    }
    // False shows the picking view and true shows the create form; nothing in this screen sets it
    // back to false.
    var showCreate by remember { mutableStateOf(false) }

    // Keyed on the vendor name, so a different vendor item resets the draft, while edits to the
    // same item survive recomposition.
    val draftName = remember(vendorProductName) { mutableStateOf(vendorProductName) }
    // Prefers the vendor barcode and falls back to the SKU; for example, a null barcode with SKU
    // "AB12" prefills "AB12".
    val draftCode = remember(vendorBarcode, vendorSku) {
        mutableStateOf(vendorBarcode ?: vendorSku)
    }
    // toPlainString avoids exponent notation, so BigDecimal("1E+2") shows as "100"; a null price
    // leaves the field empty, which validation treats as no price.
    val draftPrice = remember(vendorSellingPrice) {
        mutableStateOf(vendorSellingPrice?.toPlainString() ?: "")
    }
    val draftUnitUuid = remember { mutableStateOf("") }
    val draftCategoryUuid = remember { mutableStateOf("") }
    // Replacement mode only: the replaced product's own code; picking a match stays
    // disabled until it is filled in.
    val replacementCode = remember { mutableStateOf("") }

    // Registering the vendor barcode on the mapped product is on by default.
    val registerBarcode = remember { mutableStateOf(true) }
    // Resolved here because stringResource is composable and cannot be called inside the semantics
    // block below.
    val mapDescription = stringResource(R.string.connected_map_description)

    Column(
        modifier = Modifier
            .padding(20.dp)
            .semantics { contentDescription = mapDescription },
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.connected_mapping_title, vendorProductName))
        Text(stringResource(R.string.connected_catalog_control))
        // Shown above both views, but because the create option is hidden in replacement mode,
        // only the picking view ever appears alongside it.
        if (isReplacement) {
            OutlinedTextField(
                value = replacementCode.value,
                onValueChange = { replacementCode.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.connected_replacement_code_label)) },
            )
        }
        if (!showCreate) {
            // Each suggestion is turned into a retail product so that suggestions and search
            // results share the same mapOrReplace path.
            suggestions.forEach { suggestion ->
                val asProduct = suggestion.toRetailProduct()
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // In replacement mode the pick stays disabled until the replacement code has
                    // non-whitespace text.
                    TextButton(
                        onClick = {
                            mapOrReplace(
                                isReplacement,
                                onReplaceExisting,
                                onMapExisting,
                                replacementCode,
                                vendorBarcode,
                                registerBarcode,
                                asProduct,
                            )
                        },
                        enabled = !isReplacement || replacementCode.value.isNotBlank(),
                    ) {
                        Text("${suggestion.code} - ${suggestion.name}")
                    }
                    // The label explains why the server suggested this product, based on its
                    // matchedOn value.
                    Text(stringResource(suggestionReasonStringRes(suggestion.matchedOn)))
                }
            }
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.connected_search_retail_label)) },
            )
            // Needs at least two characters after trimming, so " a " counts as one character and
            // keeps the button disabled.
            Button(
                onClick = { onSearch(searchQuery) },
                modifier = Modifier.fillMaxWidth(),
                enabled = searchQuery.trim().length >= 2,
            ) { Text(stringResource(R.string.connected_search_button)) }
            // Lists whatever the caller last supplied; this screen does not filter or sort the
            // results.
            searchResults.forEach { product ->
                TextButton(
                    onClick = {
                        mapOrReplace(
                            isReplacement,
                            onReplaceExisting,
                            onMapExisting,
                            replacementCode,
                            vendorBarcode,
                            registerBarcode,
                            product,
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isReplacement || replacementCode.value.isNotBlank(),
                ) { Text("${product.code} - ${product.name}") }
            }
            // The toggle appears only when there is a vendor barcode to register.
            if (vendorBarcode != null) {
                // The whole row handles the tap and carries Role.Switch, while the Switch itself
                // has no callback, so a tap flips the value once and accessibility services
                // announce the row as a single switch.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            role = Role.Switch,
                            onClick = { registerBarcode.value = !registerBarcode.value },
                        ),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Switch(checked = registerBarcode.value, onCheckedChange = null)
                    Text(stringResource(R.string.connected_register_vendor_barcode))
                }
            }
            HorizontalDivider()
            // Hidden in replacement mode, which keeps showCreate false for the whole replacement
            // flow.
            if (!isReplacement) TextButton(
                onClick = { showCreate = true },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.connected_create_now)) }
        } else {
            Text(stringResource(R.string.connected_create_online))
            // Tells the operator whether the prefilled code came from the barcode or from the SKU,
            // matching the draftCode default.
            Text(
                if (vendorBarcode != null) {
                    stringResource(R.string.connected_create_code_from_barcode, vendorBarcode)
                } else {
                    stringResource(R.string.connected_create_code_from_sku, vendorSku)
                },
            )
            OutlinedTextField(
                value = draftName.value,
                onValueChange = { draftName.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.connected_product_name_label)) },
            )
            OutlinedTextField(
                value = draftCode.value,
                onValueChange = { draftCode.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.connected_product_code_label)) },
            )
            OutlinedTextField(
                value = draftPrice.value,
                onValueChange = { draftPrice.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.connected_selling_price_label)) },
            )
            OutlinedTextField(
                value = draftUnitUuid.value,
                onValueChange = { draftUnitUuid.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.connected_unit_uuid_label)) },
            )
            OutlinedTextField(
                value = draftCategoryUuid.value,
                onValueChange = { draftCategoryUuid.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.connected_category_uuid_label)) },
            )
            // Name and code must be non-blank. The price may be blank or must parse as a value of
            // zero or more: "abc" makes BigDecimal throw, and runCatching turns that into false;
            // "-1" fails the comparison; "0" passes. Unit and category may be blank or must parse
            // as UUIDs after trimming.
            val draftValid = draftName.value.isNotBlank() &&
                draftCode.value.isNotBlank() &&
                runCatching {
                    draftPrice.value.isBlank() ||
                        BigDecimal(draftPrice.value) >= BigDecimal.ZERO
                }.getOrDefault(false) &&
                (draftUnitUuid.value.isBlank() || runCatching {
                    UUID.fromString(draftUnitUuid.value.trim())
                }.isSuccess) &&
                (draftCategoryUuid.value.isBlank() || runCatching {
                    UUID.fromString(draftCategoryUuid.value.trim())
                }.isSuccess)
            // The parsing calls below depend on draftValid having already accepted these values;
            // empty optional fields become null, and the vendor barcode is passed through
            // unchanged.
            Button(
                onClick = {
                    onCreate(
                        ConnectedProductDraftDto(
                            name = draftName.value.trim(),
                            code = draftCode.value.trim(),
                            barcode = vendorBarcode,
                            categoryId = draftCategoryUuid.value.trim()
                                .takeIf(String::isNotEmpty)?.let(UUID::fromString),
                            sellingPrice = draftPrice.value.trim()
                                .takeIf(String::isNotEmpty)?.let(::BigDecimal),
                            // The draft carries no unit on the wire; the unit field is checked
                            // above but not sent.
                            taxId = null,
                        ),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = draftValid,
            ) { Text(stringResource(R.string.connected_create_button)) }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Available in both views, and it only hands control back to the caller.
            TextButton(onClick = onCancel) {
                Text(stringResource(R.string.connected_cancel_mapping))
            }
        }
    }
}

/**
 * Shared by every suggestion and search result row; it trims the replacement code before handing
 * it to the caller.
 */
private fun mapOrReplace(
    isReplacement: Boolean,
    onReplaceExisting: (ConnectedRetailProductDto, String, Boolean) -> Unit,
    onMapExisting: (ConnectedRetailProductDto, Boolean) -> Unit,
    replacementCode: androidx.compose.runtime.MutableState<String>,
    vendorBarcode: String?,
    registerBarcode: androidx.compose.runtime.MutableState<Boolean>,
    product: ConnectedRetailProductDto,
) {
    if (isReplacement) {
        onReplaceExisting(product, replacementCode.value.trim(), registerFor(vendorBarcode, registerBarcode, product))
    } else {
        onMapExisting(product, registerFor(vendorBarcode, registerBarcode, product))
    }
}

/**
 * A selected match whose own retail code equals the vendor barcode (trimmed, ignoring
 * case) always registers the barcode; otherwise the toggle decides.
 */
private fun registerFor(
    vendorBarcode: String?,
    registerBarcode: androidx.compose.runtime.MutableState<Boolean>,
    product: ConnectedRetailProductDto,
): Boolean =
    (vendorBarcode != null &&
        product.code.trim().equals(vendorBarcode.trim(), ignoreCase = true)) ||
        registerBarcode.value

/**
 * The arguments are positional, so their order must follow the ConnectedRetailProductDto
 * constructor; fields that a suggestion does not carry are passed as null.
 */
private fun ConnectedSuggestedProductDto.toRetailProduct(): ConnectedRetailProductDto =
    ConnectedRetailProductDto(
        productId,
        code,
        null,
        name,
        null,
        null,
        null,
        sellingPrice,
        isConsignment,
    )

/**
 * Compares the server's matchedOn value exactly, including case, so "barcode" in lower case falls
 * to the unknown-reason label, as does any value not listed.
 */
fun suggestionReasonStringRes(matchedOn: String): Int = when (matchedOn) {
    "Barcode" -> R.string.connected_reason_barcode
    "VendorSku" -> R.string.connected_reason_vendor_sku
    "Sku" -> R.string.connected_reason_sku
    "AliasBarcode" -> R.string.connected_reason_alias
    "PackBarcode" -> R.string.connected_reason_pack
    else -> R.string.connected_reason_unknown
}
