package com.garnevel.feature.waiter.net

import com.garnevel.core.model.LineItem
import com.garnevel.core.wire.JsonCodec
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * OData v4 client for [LineItem]. A `$filter=TicketId eq '<guid>'` + `$top`
 * read returns one ticket's lines in a single round trip. Writes are JSON
 * POSTs/PUTs/DELETEs.
 */
class LineItemClient(baseUrl: String, token: String, http: OkHttpClient = OkHttpClient()) :
    WaiterRestClient(baseUrl, token, http) {

    /** Line items of [ticketId], at most [top] of them. */
    suspend fun list(ticketId: UUID, top: Int = 200): Result<List<LineItem>> {
        // The backslashes stop Kotlin from reading $filter and $top as string templates. The
        // ticket GUID sits in single quotes as an OData literal. Lines past [top] are never
        // fetched, so a ticket with more lines comes back cut short.
        val url = "$base/api/line-items?\$filter=TicketId eq '$ticketId'&\$top=$top"
        return getList(url, JsonCodec::decodeLineItem)
    }

    /** POST a new line. */
    suspend fun create(item: LineItem): Result<Unit> =
        sendUnit(builder("$base/api/line-items").post(jsonBody(JsonCodec.encodeLineItem(item))))

    /** PUT an edited line by id. */
    suspend fun update(item: LineItem): Result<Unit> =
        sendUnit(
            builder("$base/api/line-items/${item.lineItemId}").put(jsonBody(JsonCodec.encodeLineItem(item))),
        )

    /** POST if [isNew], else PUT. */
    suspend fun upsert(item: LineItem, isNew: Boolean): Result<Unit> =
        if (isNew) create(item) else update(item)

    /** DELETE a line by id. */
    suspend fun remove(id: UUID): Result<Unit> =
        sendUnit(builder("$base/api/line-items/$id").delete())
}
