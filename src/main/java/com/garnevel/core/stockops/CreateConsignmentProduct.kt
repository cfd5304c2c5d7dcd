/*
 * Creates a consignment product by posting a multipart form to the terminal-inventory endpoint
 * through the large-upload client. The form can carry an optional photo. The JSON reply becomes a
 * ConsignmentProductCreateResult after checks in order: the HTTP status, a boolean success field,
 * and then, for successful replies, a product whose id must match the requested one.
 */
package com.garnevel.core.stockops

import java.io.IOException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

internal fun StockOpsApiClient.createConsignmentProduct(input: ConsignmentProductCreateRequest): ConsignmentProductCreateResult {
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("productId", input.productId.toString())
        .addFormDataPart("supplierId", input.supplierId.toString())
        .addFormDataPart("storeId", input.storeId.toString())
        .addFormDataPart("name", input.name)
        .addFormDataPart("code", input.code)
        .addFormDataPart("sellingPrice", input.sellingPrice.toPlainString())
        .addFormDataPart("unit", input.unit)
    // The photo must be a non-empty file of at most 8 MiB.
    input.photo?.let { file ->
        if (!file.isFile || file.length() !in 1L..8_388_608L) throw IllegalArgumentException("Invalid product photo")
        // The part's media type is taken from photoMimeType as given, and toMediaType throws if
        // that string is not a valid media type.
        body.addFormDataPart("photo", file.name, file.asRequestBody(input.photoMimeType.toMediaType()))
    }
    val request = Request.Builder()
        .url("${baseUrl.trimEnd('/')}/api/terminal-inventory/consignment-products")
        .header("Authorization", "Bearer $token")
        .header("Accept", "application/json")
        .post(body.build()).build()
    // A non-2xx status throws IOException before the body is read.
    largeUploadHttp.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw IOException("Product creation failed: HTTP ${response.code}")
        val root = mapper.readTree(response.body?.string().orEmpty())
        // A success value that is not a JSON boolean, such as the string "true", counts as
        // unconfirmed and is not treated as false.
        if (!root.ci("success").isBoolean) throw IOException("Unconfirmed product creation response")
        val success = root.ci("success").asBoolean(false)
        val productNode = root.ci("product")
        // On failure no product is parsed, and the caller relies on errorCode, error and
        // isRetryable instead.
        val product = if (success) ReceivableProductDto(
            productId = productNode.uuidOrNull("productId") ?: throw IOException("Missing created product"),
            code = productNode.ci("code").asText(""),
            sku = productNode.textOrNull("sku"),
                        name = productNode.ci("name").asText(""),
            category = productNode.textOrNull("category"),
            unitCost = productNode.decimal("unitCost"),
            sellingPrice = productNode.decimalOrNull("sellingPrice"),
            isConsignment = productNode.ci("isConsignment").asBoolean(false),
            consignmentSupplierId = productNode.uuidOrNull("consignmentSupplierId")
        ) else null
        // Rejects a success reply that describes a different product than the one this request
        // created.
        if (product != null && product.productId != input.productId) throw IOException("Created product identity does not match this request")
        return ConsignmentProductCreateResult(
            success = success,
            product = product,
            imageStoreId = root.textOrNull("imageStoreId"),
            errorCode = root.textOrNull("errorCode"),
            error = root.textOrNull("error"),
            isRetryable = root.ci("isRetryable").asBoolean(false)
        )
    }
}
