package stubs.backend

// Stand-in for the POS back-office server (the cloud every app of the tree talks to over HTTP).
// A small in-memory server on a loopback port, started in-process by AppShell and the tests, or
// standalone through main(). It starts from the demo tenant in seed.json and computes every
// answer from its state (BackendState): what a device posts is kept and shows in later reads.
//
// Endpoints served (device calls carry `Authorization: Bearer <apiToken>`):
//   POST /api/pos-devices/provision              {setupCode, appTier, redeemId?, acceptedModes?}
//        -> 200 grant {apiToken, baseUrl, deviceId, deviceName, deviceNo, storeId, storeCode,
//           storeName, organizationName, terminalMode, language, country, accountNo,
//           moneySettings, tenantStatus}; 401 {message} unknown or used code (a repeat with the
//           same redeemId gets the same grant); 409 {code: CounterTypeMismatch, message,
//           terminalMode} when the code's mode is not among acceptedModes
//   POST /api/pos-devices/provision/preview      same body -> {terminalMode, counterDisplayNameKey,
//           shopName, branchName, deviceName, language}; 401 as above; the code stays unused
//   GET  /api/pos-devices/whoami                 -> {accountNo, userName, organizationName, country,
//           stores[{storeId, storeName, storeCode}], moneySettings, tenantStatus}
//   GET  /api/pos-devices/money-settings         -> {accountNo, country, moneySettings, tenantStatus}
//   GET  /api/pos-devices/{id}/setup-database    -> application/x-sqlite3 (see SetupDatabase)
//   GET  /api/employees?$filter&$orderby&$top&$skip -> {value:[Employee]} of the device's store
//   GET  /api/employees/{id}                     -> Employee
//   GET  /api/sales-tills/next-sequence?versionDay&deviceId -> {nextSequence}
//   GET  /api/sales-tills/active?cashierId       -> {found:false} or {found:true, salesTillId, no,
//           deviceId, storeId, deviceName, branchName} for the cashier's latest till not closed
//   GET  /api/sales-tills/{id}                   -> the drained SalesTill {SalesTillId, No, ...}
//   GET  /api/receipt-designs?$top...            -> {value:[ReceiptDesign]}
//   GET  /api/kitchens?$top...                   -> {value:[Kitchen]} of the device's store
//   GET  /api/printer-configs?$top...            -> {value:[PrinterConfig]} of the device's store
//   GET  /api/product-lookup/resolve?barcode     -> {found:true, product} by code or barcode;
//           {found:false, reason:Discontinued, productId, name} for a discontinued one; {found:false}
//   GET  /api/product-lookup/search?term&top     -> {value:[Product]} whose name or code holds term
//   GET  /api/products/{id}                      -> Product
//   POST /api/products                           Product -> 201 {productId}; it joins the catalog
//           (later setup databases carry it); 409 {message} when its code is taken
//   PUT  /api/products/{id}                      Product fields -> 204; merged into the stored row
//   GET  /api/dining-tables?$top&$skip           -> {value:[DiningTable]} of the device's store
//   POST /api/fnb/takeaway-table?storeId         -> the store's takeaway table (Type Takeaway),
//           made on the first call
//   GET  /api/table-sessions/recent?$top         -> {value:[TableSession]}: the drained sessions
//           of the store's tables, newest first
//   POST /api/fb/order-requests                  {StoreId, CustomerName, Method, Lines[...]} (what
//           the online shop posts for a customer) -> 201 the order request, Pending
//   GET  /api/fb/order-requests/today?storeId    -> {value:[OrderRequest]} placed on the store's day (its TimeZoneId)
//   GET  /api/fb/order-requests/{id}             -> OrderRequest
//   POST /api/fb/order-requests/{id}/{step}      accept | paid-send-to-kitchen | ready | dispatch |
//           complete | delivered | payment-received | cancel -> 204; the order's Status moves
//           (and StatusHistory grows); the queue's own steps, riders and payment slips: see
//           "online orders queue" below
//   App orders' proposed changes, problems, chat and running late (see "app orders: proposed
//           changes, problems, chat, running late" below):
//   POST /api/fb/order-requests/{id}/propose-changes {Lines[{LineId, Decision Make|Cant|Swap, Swap...}],
//           Note, MarkSoldOut, Staff, ReadyInMinutes?} -> 204; the order's Changes wait on the customer
//   POST /api/public/order-requests/{id}/changes/accept|decline (the customer's answer) -> 204
//   GET  /api/fb/order-requests/problems?open&storeId -> [problem] of the store's orders
//   POST /api/fb/order-requests/{id}/problems    {Kind, Lines, Wish, Text, Photos, ClientId} (what
//           the customer's app sends) -> 201 the problem, in the order's Problems
//   POST /api/fb/order-requests/problems/{id}/answer {Action, Text, Photo?, StaffPin?} -> the problem, Closed
//   GET  /api/fb/order-requests/{id}/chat?thread&after -> [message] of the thread after the one named
//   POST /api/fb/order-requests/{id}/chat        {Thread, ClientId, Text?, QuickReplyKey?, Photo?} -> the
//           shop's message; POST /api/public/order-requests/{id}/chat, same body: the customer's
//   POST /api/fb/order-requests/{id}/chat/read   {Thread, UpTo} -> the order's Chat {Unread, Threads}
//   POST /api/fb/order-requests/{id}/late        {Reason, Minutes} -> the note, in the order's Late
//   POST /api/terminal-sync/drain                MessagePack batch -> MessagePack
//           [success, nil, error, supersededStockTakeCount, nil, closedTillNos]; 409 JSON
//           {error: closed_till_refund, returnedReceiptNo, message} for a refund into a till
//           the back office already holds as closed
//   POST /api/error-sync/log-entries             {Error, Severity, Source, Type, ...} -> {id}
//   POST /api/terminal-cash/photos               {cashMovementId, photos[{attachmentId, fileName,
//           extension, contentBase64}]} -> {uploaded[{attachmentId, storeId}]}
//   POST /api/employees/verify-pin               {pin} -> {employeeId, name}; 401 {message} for a PIN no
//           current employee of the device's store holds
//   GET  /api/locations                          -> {value:[{LocationId, Code, Name, Kind}]} of the store
//   GET  /api/product-lookup/resolve?barcode     -> {found:true, product{productId, name, code, sku,
//           category, buying, selling, isDiscontinued, isLeftOutOfCount, trackInventory, type?,
//           barcodes[{barcode, factor, label}]}}; {found:false, reason:Discontinued, productId,
//           name} for a discontinued product; {found:false} for a code nobody holds. Catalog rows
//           and products the devices drained are both looked up (code, sku, alternate barcodes)
//   GET  /api/product-lookup/search?term&top     -> {value:[product]} whose name, code or sku holds term
//   GET  /api/stock-takes/counting-capabilities  -> {Contributions:true, Progress:true}
//   GET  /api/stock-takes/counts?closingDate&storeId&location&allLocations&liveOnly -> [StockTake]
//           the drained counts of that close (all locations unless allLocations is false and a
//           location is given; liveOnly leaves out submitted ones), in the devices' JSON shape
//   GET  /api/stock-takes/progress?storeId       -> {Today, InProgress{From, LatestDate, Dates[],
//           Counts, Products} or null, LastSaleAt}: the store's drained counts not yet submitted
//   POST /api/terminal-inventory/rollback-preview {productId, storeId?, closingDate, countedAt,
//           physicalCount} -> {success, countedUnit, movedIn, movedOut, latestSubmittedClose}: the
//           stock at close = counted - moved in + moved out between the close and the count, the
//           moves out being the drained sale lines of the product (no goods receipts reach the
//           stand-in, so nothing moves in)
//   POST /api/terminal-inventory/rollback-preview/batch {storeId?, closingDate, items[{productId,
//           countedAt, physicalCount}]} -> {success, items[{productId, countedUnit, movedIn, movedOut}]}
//   GET  /api/public/eula?lang&audience          -> {Version, Required, Title, Updated, Sections[]}
//   GET  .../latest/version.{app}.json           -> update manifest {versionCode, versionName,
//           apkUrl, minSupported, notes, publishedUtc}
//   POST /api/terminal-inventory/verify-pin      {pin} -> {success, lockedOut, error,
//           employee{employeeId, name, roles}}; a wrong PIN is success:false (five in a row lock out)
//   GET  /api/terminal-inventory/employees       -> {employees[{employeeId, name, pin}]} of the store
//   GET  /api/terminal-inventory/stock-audit/worklist?storeId&limit&category -> {items[{productId,
//           productCode, productName, category, barcode, computedStock, ...}], totalCandidates,
//           truncated, categories} of the stock-tracked products (on hand = backroom + shelves)
//   POST /api/terminal-inventory/stock-audit/sessions {auditSessionId, lines[...]} -> {success,
//           auditSessionId, reference, variances, netVarianceValue}; counts become the stock on
//           hand; a resent session gets its first answer
//   /api/shelf-ops/ (ShelfOpsState): GET tasks?storeId&employeeId&openOnly, GET tasks/{id},
//           GET changes?after (cursor, changed tasks, low-shelf alerts), GET scan?code (Location,
//           Source, Product or Unknown with the placements), GET locations/{code}, GET balances,
//           GET settings, POST presence; commands with a stamp {IdempotencyKey, ExpectedVersion,
//           EmployeeId, EmployeeName, ...} answer {Outcome, Code, Args, Task?, Receipt?, Count?}:
//           POST tasks/{id}/claim|release|pick|place, POST counts, POST reports, and the batches
//           POST inspections and POST basket/claim -> {Results[...]}
//   GET  /api/public/khai-{app}/auth/providers?country -> {Google, GoogleWebClientId, Line}: the
//           sign-in providers offered to owners in that country
//   GET  /api/lite/owner-pin/account             -> {NeedsLink}: true while no owner account is
//           linked to the tenant
//   PUT  /api/lite/online-shop/details, GET|PUT .../online-shop/types, GET .../types/suggestions,
//        POST|DELETE .../online-shop/logo|shop-photo|shopfront, PUT .../online-shop/screening (the
//        back office's own), POST .../screening/reply, GET /pictures/{storeId}/{name}.webp,
//        GET|POST /api/lite/shop/country, GET /api/public/geo: see "the online shop's own pages"
//   POST /api/public/khai-{app}/auth/google      {IdToken, Platform} -> {AccountProof} for the Google
//           account the ID token names (its sub; the sign-in stand-in's token is unsigned); 401
//           {Reason: SignInFailed} for a token that names none
//   POST /api/lite/owner-pin/link/account        {AccountProof, OwnerPin} -> 204: the account is linked
//           to the tenant (owner-pin/account then answers NeedsLink false); 403 {Reason: OwnerPin} for a
//           PIN not the owner's; 401 {Reason: AccountProof} for a proof not handed out
//   POST /api/lite/owner-pin/reset/account       {AccountProof, NewPin} -> 204: the owner's PIN is the new
//           one; 403 {Reason: NotLinked} unless the proof's account is the one linked to the tenant; 400
//           {Reason: Pin} unless six digits; 409 {Reason: PinWeak} for one digit repeated or a straight run
//   POST /api/terminal-members/{id}/name         {EmployeeId, TillId, Name} -> 200 {CustomerId, Name};
//           403 when the employee may not rename members, 404 for an unknown member
//   GET  /api/lite/app-orders/receipts?storeId&date -> {value:[{OrderId, OrderNo, ReceiptNo, At, Method,
//           PaymentType, Status, FoodSen, Channel}]}: the store's app orders of that day (by the order's
//           Date) that were paid or handed over; 400 for a date that is not yyyy-MM-dd
//   POST /api/lite/payments/qr-check/photo       image bytes -> as POST /api/lite/payments/qr-check for
//           the text of the QR code in the picture; 400 {Reason: QrNotFound} for a picture with no
//           QR code, 400 {Reason: NotAnImage} for bytes that are no picture
//   POST /api/public/lite-signup/shops/qr-check/photo  image bytes -> the same, for the sign-up's shop
//   POST /api/public/lite-signup/shops/menu/read, .../shops/items/read  multipart photo|file -> as
//           /api/lite/menu/read, charged to the sign-up shop's credit (a new shop's welcome credit,
//           1.00 MYR or 10.00 THB, which GET shops/credit shows); 402 {Left, Currency, ScanPrice}
//   POST /api/public/lite-signup/shops/menu/{productId}/photo  multipart photo -> {ImageUrl}: the
//           picture of a dish of the sign-up's shop; 400 {Reason: NotAnImage}, 404 for no such dish
//   POST /api/public/lite-signup/shops/credit/top-up-link {Amount} -> {Url}
//   POST /api/lite/credit/top-up-link            {Amount, Pin} -> {Url}; 401 {Reason: WrongPin} for a PIN
//           no owner holds, 400 {Reason: Amount, TopUpMinimum} below the minimum. A top-up link is a
//           payment of the billing service: it stays unpaid and grants no credit
// The Menu tab's editor (dish photo, daily count, category rename, shared choice groups):
//   POST /api/lite/online-shop/menu/{id}/photo  multipart photo -> 204; the picture is kept and
//           the product's ImageStoreId names it (the product's reads, setup databases, syncs)
//   GET  /api/stores/{imageStoreId}[-tile]      -> the kept picture (no token asked: the dish
//           pictures' loader sends none); 404 for an id not kept
//   PUT  /api/lite/online-shop/menu/{id}/daily-count {Count | null} -> 204; the dish's menu item
//           and the online menu's rows carry DailyCount and LeftToday (less today's drained
//           sales) until it is cleared; 400 {Reason: DailyCount} for a count below 0
//   PUT  /api/lite/menu/categories/rename        {From, To} -> 204; the category and its products
//           move to To (merged into To when it exists); 400 {Reason: CategoryName} for a blank,
//           over-long or control-character name, 404 when no category or product is under From
//   POST /api/lite/choice-groups                 {Name, Kind, Min, Max, FromMenu, Options[{Name,
//           Price, Included}], ProductIds} -> 201 the group {GroupId, ...}; PUT .../{key} (no
//           ProductIds) and PUT .../{key}/products {ProductIds} -> the group; DELETE .../{key}
//           -> 204. Each product of a group carries it as an add-on group {Name, MinChoices,
//           MaxChoices, SortOrder, SharedGroupId} and an AddOn a option; 409 {Reason:
//           SharedGroupName} for another group's name, 400 {Reason: ChoiceGroup} without a name
//           or an option, 404 for a key not held
// Service desk data (definitions, packages, schedules, members, balances, the day's appointments)
// goes out in the setup database; appointments, members and balances the devices drain come back
// into it, so the next setup database carries the desk's own changes.

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import stubs.printer.EscPosRecorder
import java.net.InetAddress
import java.net.InetSocketAddress
import java.math.BigDecimal
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BackendStandIn private constructor(private val server: HttpServer, val state: BackendState) {

    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    private val mapper: ObjectMapper = state.mapper

    /** Shelf placements, restock tasks and audit sessions (seed.json's "shelf" block). */
    private val shelf = ShelfOpsState(state, state.shelfSeed)

    /** The last requests served, newest last, for the state dump. */
    private val recent = ArrayDeque<String>()

    fun stop() {
        server.stop(0)
        (server.executor as? ExecutorService)?.shutdownNow()
    }

    /**
     * While true the back office is out of reach: every connection is dropped unanswered. The
     * state stays, so the devices' tokens hold again once it is set back to false.
     */
    @Volatile
    var unreachable: Boolean = false

    /** Readable state for AppShell's `server` command. */
    fun dump(): String = synchronized(state) {
        "base URL: $baseUrl\n" + state.dump() + shelf.dump() + liteDump() + receivingDump() + topUpDump() + "recent requests:\n" + recent.joinToString("") { "  $it\n" }
    }

    // ---- plumbing -------------------------------------------------------------------------

    class Call(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: ByteArray,
        val baseUrl: String,
    ) {
        /** The device the bearer token belongs to; set before an authenticated handler runs. */
        lateinit var deviceId: UUID
        var groups: List<String> = emptyList()
    }

    class Reply(val status: Int, val contentType: String, val body: ByteArray)

    private class Route(val method: String, pattern: String, val auth: Boolean, val handle: (Call) -> Reply) {
        val regex = Regex(pattern)
    }

    private val routes = listOf(
        Route("POST", "/api/pos-devices/provision", false, ::provision),
        Route("POST", "/api/pos-devices/provision/preview", false, ::preview),
        Route("GET", "/api/pos-devices/whoami", true, ::whoAmI),
        Route("GET", "/api/pos-devices/money-settings", true, ::moneySettings),
        Route("GET", "/api/pos-devices/([^/]+)/setup-database", true, ::setupDatabase),
        Route("GET", "/api/employees", true, ::employees),
        Route("POST", "/api/employees/verify-pin", true, ::verifyPin),
        Route("GET", "/api/employees/([^/]+)", true, ::employee),
        Route("GET", "/api/locations", true, ::locations),
        Route("GET", "/api/product-lookup/resolve", true, ::resolveProduct),
        Route("GET", "/api/product-lookup/search", true, ::searchProducts),
        Route("GET", "/api/stock-takes/counting-capabilities", true, ::countingCapabilities),
        Route("GET", "/api/stock-takes/counts", true, ::stockTakeCounts),
        Route("GET", "/api/stock-takes/progress", true, ::stockTakeProgress),
        Route("POST", "/api/terminal-inventory/rollback-preview", true, ::rollBackPreview),
        Route("POST", "/api/terminal-inventory/rollback-preview/batch", true, ::rollBackPreviewBatch),
        Route("GET", "/api/sales-tills/next-sequence", true, ::nextTillSequence),
        Route("GET", "/api/sales-tills/active", true, ::activeTill),
        Route("GET", "/api/sales-tills/([^/]+)", true, ::salesTill),
        Route("GET", "/api/receipt-designs", true, ::receiptDesigns),
        Route("GET", "/api/kitchens", true, ::kitchens),
        Route("GET", "/api/printer-configs", true, ::printerConfigs),
        Route("GET", "/api/products/([^/]+)", true, ::product),
        Route("POST", "/api/products", true, ::createProduct),
        Route("PUT", "/api/products/([^/]+)", true, ::updateProduct),
        Route("GET", "/api/dining-tables", true, ::diningTables),
        Route("POST", "/api/fnb/takeaway-table", true, ::takeawayTable),
        Route("GET", "/api/table-sessions/recent", true, ::recentTableSessions),
        // retail app orders' proof of delivery (khaimedia, shop side); ahead of the order-request
        // steps, whose POST .../{step} would take .../proof
        Route("POST", "/api/fb/order-requests/([^/]+)/proof", true, ::saveDeliveryProof),
        Route("DELETE", "/api/fb/order-requests/([^/]+)/proof", true, ::removeDeliveryProof),
        Route("GET", "/api/fb/order-requests/([^/]+)/photos/([^/]+)", true, ::orderPhoto),
        // online orders queue (feature/onlineorders): riders, the queue's own steps, payment slips, the shop's pause
        Route("GET", "/api/fb/order-requests/riders", true, ::orderRiders),
        Route("GET", "/api/fb/order-requests/([^/]+)/payment-proof", true, ::paymentProof),
        Route("POST", "/api/fb/order-requests/([^/]+)/payment-proof", true, ::attachPaymentProof),
        Route("POST", "/api/fb/order-requests/([^/]+)/(reject|preparing|deliver|paid-collected|assign-rider|advance|undo)", true, ::queueStep),
        Route("GET", "/api/lite/fnb-app-orders/settings", true, ::fnbAppOrderSettings),
        Route("POST", "/api/lite/fnb-app-orders/(pause|resume)", true, ::fnbAppOrderSwitch),
        // app orders' proposed changes, problems, chat and running late; ahead of the
        // order-request steps, whose GET .../{id} and POST .../{id}/{step} would take them
        Route("POST", "/api/fb/order-requests/([^/]+)/propose-changes", true, ::proposeChanges),
        Route("POST", "/api/public/order-requests/([^/]+)/changes/(accept|decline)", false, ::answerChanges),
        Route("GET", "/api/fb/order-requests/problems", true, ::orderProblems),
        Route("POST", "/api/fb/order-requests/([^/]+)/problems", true, ::raiseProblem),
        Route("POST", "/api/fb/order-requests/problems/([^/]+)/answer", true, ::answerProblem),
        Route("GET", "/api/fb/order-requests/([^/]+)/chat", true, ::orderChat),
        Route("POST", "/api/fb/order-requests/([^/]+)/chat", true, ::sendChat),
        Route("POST", "/api/public/order-requests/([^/]+)/chat", false, ::sendChat),
        Route("POST", "/api/fb/order-requests/([^/]+)/chat/read", true, ::readChat),
        Route("POST", "/api/fb/order-requests/([^/]+)/late", true, ::runningLate),
        Route("POST", "/api/fb/order-requests", false, ::placeOrderRequest),
        Route("GET", "/api/fb/order-requests/today", true, ::todayOrderRequests),
        Route("GET", "/api/fb/order-requests/([^/]+)", true, ::orderRequest),
        Route("POST", "/api/fb/order-requests/([^/]+)/([a-z-]+)", true, ::orderRequestStep),
        Route("POST", "/api/terminal-sync/drain", true, ::drain),
        Route("POST", "/api/error-sync/log-entries", true, ::errorLogEntry),
        Route("POST", "/api/terminal-cash/photos", true, ::cashPhotos),
        Route("GET", "/api/public/eula", false, ::eula),
        Route("GET", ".*/latest/(version\\.[^/]+\\.json)", false, ::updateManifest),
        Route("POST", "/api/terminal-inventory/verify-pin", true, ::verifyInventoryPin),
        Route("GET", "/api/terminal-inventory/employees", true, ::inventoryEmployees),
        Route("GET", "/api/terminal-inventory/stock-audit/worklist", true, ::auditWorklist),
        Route("POST", "/api/terminal-inventory/stock-audit/sessions", true, ::auditSession),
        Route("GET", "/api/shelf-ops/tasks", true, ::shelfTasks),
        Route("GET", "/api/shelf-ops/tasks/([^/]+)", true, ::shelfTask),
        Route("POST", "/api/shelf-ops/tasks/([^/]+)/(claim|release|pick|place)", true, ::shelfTaskCommand),
        Route("GET", "/api/shelf-ops/changes", true, ::shelfChanges),
        Route("GET", "/api/shelf-ops/scan", true, ::shelfScan),
        Route("GET", "/api/shelf-ops/locations/([^/]+)", true, ::shelfLocation),
        Route("GET", "/api/shelf-ops/balances", true, ::shelfBalances),
        Route("GET", "/api/shelf-ops/settings", true, ::shelfSettings),
        Route("POST", "/api/shelf-ops/presence", true, ::shelfPresence),
        Route("POST", "/api/shelf-ops/counts", true, ::shelfCount),
        Route("POST", "/api/shelf-ops/reports", true, ::shelfReport),
        Route("POST", "/api/shelf-ops/inspections", true, ::shelfInspection),
        Route("POST", "/api/shelf-ops/basket/claim", true, ::shelfBasketClaim),
        Route("GET", "/api/public/khai-([^/]+)/auth/providers", false, ::authProviders),
        Route("GET", "/api/lite/owner-pin/account", true, ::ownerAccount),
        Route("POST", "/api/terminal-members/([^/]+)/name", true, ::renameMember),
        // Waiter handheld (feature/waiter): floor, seating, tickets, lines, kitchen dockets.
        Route("GET", "/api/stores", true, ::stores),
        Route("GET", "/api/seating-options", true, ::seatingOptions),
        Route("POST", "/api/table-sessions", true, ::seatSession),
        Route("PUT", "/api/table-sessions/([^/]+)", true, ::updateSession),
        Route("POST", "/api/tickets", true, ::createTicket),
        Route("PUT", "/api/tickets/([^/]+)", true, ::updateTicket),
        Route("GET", "/api/line-items", true, ::lineItems),
        Route("POST", "/api/line-items", true, ::createLineItem),
        Route("PUT", "/api/line-items/([^/]+)", true, ::updateLineItem),
        Route("DELETE", "/api/line-items/([^/]+)", true, ::deleteLineItem),
        Route("POST", "/api/fnb/kitchen-orders/sync", true, ::kitchenOrder),
        Route("POST", "/api/fnb/table-events", true, ::tableEvent),
        Route("GET", "/api/kitchen-stock/watched", true, ::watchedStock),
        // first screens: the Lite sign-up's sign-in
        Route("GET", "/api/public/lite-signup/config", false, ::signUpConfig),
        Route("POST", "/api/public/lite-signup/auth/otp/start", false, ::startSignUpCode),
        Route("POST", "/api/public/lite-signup/auth/otp/verify", false, ::verifySignUpCode),
        // ---- the menu of the food-and-drink counters (dish choices, add-ons, menu reading) ----
        Route("GET", "/api/lite/online-shop/menu/([^/]+)", true, ::dishMenuItem),
        Route("PUT", "/api/lite/online-shop/menu/([^/]+)/choices", true, ::dishChoices),
        Route("GET", "/api/add-ons/([^/]+)", true, ::dishAddOn),
        Route("GET", "/api/lite/choice-groups", true, ::sharedChoiceGroups),
        Route("GET", "/api/lite/credit", true, ::menuCredit),
        Route("POST", "/api/lite/(menu|items)/read", true, ::menuRead),
        // online shop, payments, delivery, Lite sign-up, refund approval
        Route("GET", "/api/lite/online-shop", true, ::onlineShop),
        Route("GET", "/api/lite/online-shop/menu", true, ::onlineMenu),
        Route("PUT", "/api/lite/online-shop/menu/([^/]+)()", true, ::onlineMenuItem),
        Route("PUT", "/api/lite/online-shop/menu/([^/]+)/(sold-out)", true, ::onlineMenuItem),
        Route("PUT", "/api/lite/online-shop/(hours|closed-days|name)", true, ::onlineShopChange),
        Route("POST", "/api/lite/online-shop/(pause|resume)", true, ::onlineShopChange),
        // the online shop's own pages (details, types, pictures, shopfront, screening), shop country, market
        Route("PUT", "/api/lite/online-shop/details", true, ::saveShopDetails),
        Route("GET", "/api/lite/online-shop/types", true, ::shopTypes),
        Route("GET", "/api/lite/online-shop/types/suggestions", true, ::shopTypeSuggestions),
        Route("PUT", "/api/lite/online-shop/types", true, ::saveShopTypes),
        Route("POST", "/api/lite/online-shop/(logo|shop-photo)", true, ::shopPicture),
        Route("DELETE", "/api/lite/online-shop/(logo|shop-photo)", true, ::shopPicture),
        Route("GET", "/pictures/[^/]+/[^/]+\\.webp", false, ::picture),
        Route("POST", "/api/lite/online-shop/shopfront", true, ::shopfront),
        Route("DELETE", "/api/lite/online-shop/shopfront", true, ::shopfront),
        Route("PUT", "/api/lite/online-shop/screening", true, ::setScreening),
        Route("POST", "/api/lite/online-shop/screening/reply", true, ::screeningReply),
        Route("GET", "/api/lite/shop/country", true, ::shopCountry),
        Route("POST", "/api/lite/shop/country", true, ::moveShopCountry),
        Route("GET", "/api/public/geo", false, ::geo),
        Route("GET", "/api/lite/payments", true, ::payments),
        Route("PUT", "/api/lite/payments", true, ::savePayments),
        Route("POST", "/api/lite/payments/qr-check", true, ::paymentsQrCheck),
        Route("PUT", "/api/lite/payments/qr", true, ::paymentsSaveQr),
        Route("POST", "/api/lite/payments/riders", true, ::addRider),
        Route("DELETE", "/api/lite/payments/riders/([^/]+)", true, ::removeRider),
        Route("GET", "/api/lite/delivery-pricing", true, ::deliveryPricing),
        Route("PUT", "/api/lite/delivery-pricing", true, ::saveDeliveryPricing),
        Route("GET", "/api/lite/shop-location", true, ::shopLocation),
        Route("PUT", "/api/lite/shop-location", true, ::saveShopLocation),
        Route("GET", "/api/lite/storefront", true, ::storefront),
        // delivery asks: a customer asks whether the shop delivers; the counter answers
        Route("POST", "/api/lite/delivery-asks", false, ::placeDeliveryAsk),
        Route("GET", "/api/lite/delivery-asks", true, ::deliveryAsks),
        Route("POST", "/api/lite/delivery-asks/([^/]+)/answer", true, ::answerDeliveryAsk),
        Route("GET", "/api/lite/back-office-link", true, ::backOfficeLinkAvailable),
        Route("POST", "/api/lite/back-office-link", true, ::backOfficeLink),
        Route("POST", "/api/lite/move-code", true, ::moveCode),
        Route("GET", "/api/public/lite-signup/(country|shops/type-suggestions|shops/starter|shops/credit)", false, ::signUpRoute),
        Route("POST", "/api/public/lite-signup/(shops|shops/menu|shops/qr-check|shops/shopfront|shops/logo|shops/shop-photo|shops/go-live|shops/finish)", false, ::signUpRoute),
        Route("POST", "/api/terminal-refund-requests", true, ::submitRefundRequest),
        Route("GET", "/api/terminal-refund-requests/open", true, ::openRefundRequests),
        Route("GET", "/api/terminal-refund-requests/by-receipt/([^/]+)", true, ::refundRequestForReceipt),
        Route("POST", "/api/terminal-refund-requests/([^/]+)/complete", true, ::completeRefundRequest),
        Route("POST", "/api/terminal-refund-requests/([^/]+)/(approve|reject)", true, ::decideRefundRequest),
        // retail's own app orders (retail/lite/apporders): settings, QR, till, pause, handover
        Route("GET", "/api/lite/app-orders/settings", true, ::appOrderSettings),
        Route("PUT", "/api/lite/app-orders/settings", true, ::saveAppOrderSettings),
        Route("POST", "/api/lite/app-orders/(qr|till|pause|resume)", true, ::appOrderSwitch),
        Route("POST", "/api/lite/app-orders/orders/([^/]+)/(handover|delivered)", true, ::appOrderStep),
        // app-order receipts (core/posui/receipts): the Receipts tabs' app orders, the till-window totals
        Route("GET", "/api/lite/app-orders/receipts", true, ::appOrderReceipts),
        // the owner PIN's recovery by a code e-mailed to the owner
        Route("POST", "/api/lite/owner-pin/reset/(start|finish)", true, ::ownerPinReset),
        Route("PUT", "/api/lite/delivery-pricing/kept", true, ::keepDeliveryRows),
        // the customer's side of an online order paid by transfer: the payment slip
        Route("POST", "/api/public/order-requests/([^/]+)/payment-slip", false, ::customerPaymentSlip),
        // the owner's account by Google sign-in: linked to the tenant, a forgotten owner PIN reset through it
        Route("POST", "/api/public/khai-([^/]+)/auth/google", false, ::googleSignIn),
        Route("POST", "/api/lite/owner-pin/link/account", true, ::linkOwnerAccount),
        Route("POST", "/api/lite/owner-pin/reset/account", true, ::resetOwnerPinByAccount),
        // payment QR from a photo, the sign-up's menu reading, dish photos, credit top-up links
        Route("POST", "/api/lite/payments/qr-check/photo", true, ::paymentsQrPhoto),
        Route("POST", "/api/public/lite-signup/shops/(qr-check/photo|menu/read|items/read|credit/top-up-link)", false, ::signUpRead),
        Route("POST", "/api/public/lite-signup/shops/menu/([^/]+)/photo", false, ::signUpDishPhoto),
        Route("POST", "/api/lite/credit/top-up-link", true, ::menuTopUpLink),
        // the Menu tab's editor: dish photo and pictures, daily count, category rename, shared choice groups
        Route("POST", "/api/lite/online-shop/menu/([^/]+)/photo", true, ::dishPhoto),
        Route("GET", "/api/stores/([^/]+?)(?:-tile)?", false, ::storedPicture),
        Route("PUT", "/api/lite/online-shop/menu/([^/]+)/daily-count", true, ::dishDailyCount),
        Route("PUT", "/api/lite/menu/categories/rename", true, ::renameMenuCategory),
        Route("POST", "/api/lite/choice-groups", true, ::createChoiceGroup),
        Route("PUT", "/api/lite/choice-groups/([^/]+)/products", true, ::setChoiceGroupProducts),
        Route("PUT", "/api/lite/choice-groups/([^/]+)", true, ::updateChoiceGroup),
        Route("DELETE", "/api/lite/choice-groups/([^/]+)", true, ::deleteChoiceGroup),
    ) + receivingRoutes()

    init {
        placeDiary()
    }

    private fun serve(exchange: HttpExchange) {
        if (unreachable) return exchange.close()
        val reply = try {
            val call = readCall(exchange)
            synchronized(state) {
                route(call).also {
                    recent.addLast("${call.method} ${exchange.requestURI} -> ${it.status}")
                    while (recent.size > RECENT_REQUESTS) recent.removeFirst()
                }
            }
        } catch (e: Exception) {
            json(500, mapper.createObjectNode().put("message", "Stand-in failure: $e"))
        }
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { if (reply.body.isNotEmpty()) it.write(reply.body) }
    }

    private fun readCall(exchange: HttpExchange): Call {
        val uri = exchange.requestURI
        val query = LinkedHashMap<String, String>()
        uri.rawQuery?.split('&')?.forEach { pair ->
            if (pair.isEmpty()) return@forEach
            val key = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
            query[key] = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }
        val headers = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.firstOrNull().orEmpty() }
        val host = headers["host"] ?: "127.0.0.1:${server.address.port}"
        return Call(exchange.requestMethod, uri.rawPath, query, headers, exchange.requestBody.readBytes(), "http://$host")
    }

    private fun route(call: Call): Reply {
        for (r in routes) {
            val m = r.regex.matchEntire(call.path) ?: continue
            if (r.method != call.method) continue
            call.groups = m.groupValues.drop(1)
            if (r.auth) {
                val token = call.headers["authorization"]?.removePrefix("Bearer ")?.trim()
                call.deviceId = token?.let { state.tokens[it] }
                    ?: return json(401, message("Invalid or expired token."))
            }
            return r.handle(call)
        }
        return json(404, message("The back-office stand-in serves no ${call.method} ${call.path}."))
    }

    private fun json(status: Int, node: JsonNode) =
        Reply(status, "application/json; charset=utf-8", mapper.writeValueAsBytes(node))

    private fun message(text: String): ObjectNode = mapper.createObjectNode().put("message", text)

    private fun readJson(call: Call): JsonNode = mapper.readTree(if (call.body.isEmpty()) "{}".toByteArray() else call.body)

    /** `$filter` (`Field eq value` joined by `and`), `$orderby`, `$skip` and `$top` over [rows]. */
    private fun odata(rows: List<ObjectNode>, query: Map<String, String>): ObjectNode {
        var result = rows
        query["\$filter"]?.takeIf { it.isNotBlank() }?.split(Regex("\\s+and\\s+", RegexOption.IGNORE_CASE))?.forEach { clause ->
            val (field, op, raw) = Regex("(\\w+)\\s+(eq|ne)\\s+(.+)", RegexOption.IGNORE_CASE).matchEntire(clause.trim())
                ?.destructured ?: return@forEach
            val value = raw.trim().removeSurrounding("'")
            result = result.filter { row ->
                // An absent flag reads as false, as the devices' decoders read it.
                val node = row.get(field)?.takeIf { !it.isNull }
                val text = node?.asText() ?: if (value == "true" || value == "false") "false" else ""
                text.equals(value, ignoreCase = true) == op.equals("eq", ignoreCase = true)
            }
        }
        query["\$orderby"]?.takeIf { it.isNotBlank() }?.let { order ->
            val field = order.substringBefore(' ')
            result = result.sortedBy { it.path(field).asText() }
            if (order.endsWith(" desc", ignoreCase = true)) result = result.reversed()
        }
        val skip = query["\$skip"]?.toIntOrNull() ?: 0
        val top = query["\$top"]?.toIntOrNull() ?: Int.MAX_VALUE
        val page = mapper.createObjectNode()
        page.putArray("value").addAll(result.drop(skip).take(top))
        return page
    }

    private fun sameId(node: JsonNode, id: Any?): Boolean = node.asText("").equals(id?.toString(), ignoreCase = true)

    // ---- provisioning ---------------------------------------------------------------------

    // The setup code as the devices type it: letters and digits only, upper case.
    private fun setupCode(body: JsonNode): String =
        body.path("setupCode").asText("").uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }

    private fun refusedCode() = json(401, message("This setup code is not valid or has already been used."))

    // A code for another kind of counter is refused before it is used up.
    private fun modeMismatch(body: JsonNode, mode: String): Reply? {
        val accepted = body.path("acceptedModes").takeIf { it.isArray } ?: return null
        if (accepted.any { it.asText().equals(mode, ignoreCase = true) }) return null
        return json(
            409,
            mapper.createObjectNode()
                .put("code", "CounterTypeMismatch")
                .put("message", "This code sets up a $mode counter, which this app cannot run.")
                .put("terminalMode", mode),
        )
    }

    private fun provision(call: Call): Reply {
        val body = readJson(call)
        val entry = state.setupCodes[setupCode(body)] ?: return refusedCode()
        val mode = state.devices[entry.deviceId]?.path("TerminalMode")?.asText().orEmpty()
        if (!entry.used) modeMismatch(body, mode)?.let { return it }
        val grant = state.redeem(entry.code, body.path("redeemId").asText(null), call.baseUrl)
            ?: return refusedCode()
        return json(200, grant)
    }

    private fun preview(call: Call): Reply {
        val body = readJson(call)
        val entry = state.setupCodes[setupCode(body)]?.takeIf { !it.used } ?: return refusedCode()
        val device = state.devices.getValue(entry.deviceId)
        val store = state.store(state.storeIdOf(entry.deviceId))
        val mode = device.path("TerminalMode").asText()
        return json(
            200,
            mapper.createObjectNode()
                .put("terminalMode", mode)
                .put("counterDisplayNameKey", "counter_${mode.lowercase()}")
                .put("shopName", state.organization.path("organizationName").asText())
                .put("branchName", store?.path("Name")?.asText())
                .put("deviceName", device.path("Name").asText())
                .put("language", state.organization.path("language").asText("en")),
        )
    }

    private fun tenantFields(node: ObjectNode): ObjectNode {
        val org = state.organization
        node.put("accountNo", org.path("accountNo").asText())
        node.put("country", org.path("country").asText())
        node.set<JsonNode>("moneySettings", org.path("moneySettings").deepCopy())
        node.put("tenantStatus", org.path("tenantStatus").asText())
        return node
    }

    private fun whoAmI(call: Call): Reply {
        val node = tenantFields(mapper.createObjectNode())
            .put("userName", "device:${call.deviceId}")
            .put("organizationName", state.organization.path("organizationName").asText())
        val stores = node.putArray("stores")
        state.store(state.storeIdOf(call.deviceId))?.let { s ->
            stores.addObject()
                .put("storeId", s.path("StoreId").asText())
                .put("storeName", s.path("Name").asText())
                .put("storeCode", s.path("Code").asText())
        }
        return json(200, node)
    }

    private fun moneySettings(call: Call): Reply = json(200, tenantFields(mapper.createObjectNode()))

    private fun setupDatabase(call: Call): Reply {
        if (!call.groups[0].equals(call.deviceId.toString(), ignoreCase = true)) {
            return json(403, message("This token belongs to another device."))
        }
        return Reply(200, "application/x-sqlite3", SetupDatabase.build(state, call.deviceId))
    }

    // ---- employees, tills, receipt designs ------------------------------------------------

    private fun storeEmployees(call: Call): List<ObjectNode> {
        val storeId = state.storeIdOf(call.deviceId)
        return state.table("Employee").filter { it.path("StoreId").asText("").isBlank() || sameId(it.path("StoreId"), storeId) }
    }

    private fun employees(call: Call): Reply = json(200, odata(storeEmployees(call), call.query))

    private fun employee(call: Call): Reply =
        storeEmployees(call).firstOrNull { sameId(it.path("EmployeeId"), call.groups[0]) }?.let { json(200, it) }
            ?: json(404, message("No employee ${call.groups[0]}."))

    private fun verifyPin(call: Call): Reply {
        val pin = readJson(call).path("pin").asText("")
        val employee = storeEmployees(call).firstOrNull {
            pin.isNotEmpty() && it.path("Pin").asText() == pin && !it.path("IsDiscontinued").asBoolean(false)
        } ?: return json(401, message("Wrong PIN."))
        return json(
            200,
            mapper.createObjectNode()
                .put("employeeId", employee.path("EmployeeId").asText())
                .put("name", employee.path("Name").asText()),
        )
    }

    private fun locations(call: Call): Reply {
        val storeId = state.storeIdOf(call.deviceId)
        val page = mapper.createObjectNode()
        page.putArray("value").addAll(state.table("Location").filter { sameId(it.path("StoreId"), storeId) })
        return json(200, page)
    }

    // ---- stock counts: product lookup, shared counts, progress, roll-back preview --------

    /** Catalog products and the products the devices drained (newer copies win), by id. */
    private fun products(): List<ObjectNode> {
        val byId = LinkedHashMap<String, ObjectNode>()
        for (p in state.table("Product") + state.syncedRows("Product")) byId[p.path("ProductId").asText().lowercase()] = p
        return byId.values.toList()
    }

    /** The product [row] in the product-lookup shape. */
    private fun lookupProduct(row: ObjectNode): ObjectNode {
        val node = mapper.createObjectNode()
            .put("productId", row.path("ProductId").asText())
            .put("name", row.path("Name").asText(""))
            .put("code", row.path("Code").asText(""))
            .put("sku", row.path("Sku").asText(null))
            .put("category", row.path("Category").asText(null))
            .put("isDiscontinued", row.path("IsDiscontinued").asBoolean(false))
            .put("isLeftOutOfCount", row.path("IsLeftOutOfCount").asBoolean(false))
            .put("trackInventory", row.path("TrackInventory").asBoolean(true))
        node.set<JsonNode>("buying", decimal(row.path("Buying")))
        node.set<JsonNode>("selling", decimal(row.path("Selling")))
        // The catalog names the type; drained rows carry its number, which the lookup leaves out.
        row.get("Type")?.takeIf { it.isTextual }?.let { node.put("type", it.asText()) }
        val barcodes = node.putArray("barcodes")
        barcodes.addObject().put("barcode", row.path("Code").asText("")).put("factor", 1)
        for (alt in row.path("AlternateBarcodes")) {
            barcodes.addObject().put("barcode", alt.path("Barcode").asText("")).put("factor", 1)
                .put("label", alt.path("VendorName").asText(null))
        }
        return node
    }

    private fun decimal(node: JsonNode): JsonNode =
        node.asText("").toBigDecimalOrNull()?.let { mapper.nodeFactory.numberNode(it) } ?: mapper.nodeFactory.numberNode(0)

    private fun answersTo(row: JsonNode, code: String): Boolean =
        listOf(row.path("Code").asText(""), row.path("Sku").asText("")).any { it.isNotBlank() && it.equals(code, ignoreCase = true) } ||
            row.path("AlternateBarcodes").any { it.path("Barcode").asText("").equals(code, ignoreCase = true) }

    private fun resolveProduct(call: Call): Reply {
        val code = call.query["barcode"].orEmpty().trim()
        val row = products().firstOrNull { answersTo(it, code) }
            ?: return json(200, mapper.createObjectNode().put("found", false))
        if (row.path("IsDiscontinued").asBoolean(false)) {
            return json(
                200,
                mapper.createObjectNode().put("found", false).put("reason", "Discontinued")
                    .put("productId", row.path("ProductId").asText()).put("name", row.path("Name").asText("")),
            )
        }
        val answer = mapper.createObjectNode().put("found", true)
        answer.set<JsonNode>("product", lookupProduct(row))
        return json(200, answer)
    }

    private fun searchProducts(call: Call): Reply {
        val term = call.query["term"].orEmpty().trim()
        val top = call.query["top"]?.toIntOrNull() ?: 25
        val hits = products().filter { row ->
            term.isNotEmpty() && listOf("Name", "Code", "Sku").any { row.path(it).asText("").contains(term, ignoreCase = true) }
        }
        val page = mapper.createObjectNode()
        page.putArray("value").addAll(hits.take(top).map(::lookupProduct))
        return json(200, page)
    }

    private fun countingCapabilities(call: Call): Reply =
        json(200, mapper.createObjectNode().put("Contributions", true).put("Progress", true))

    /** A drained StockTake row in the devices' JSON shape (names for enums, numbers for amounts, ISO dates). */
    private fun stockTakeJson(row: ObjectNode): ObjectNode {
        val out = mapper.createObjectNode()
        row.fields().forEach { (key, value) ->
            when {
                key in SYNC_FIELDS -> Unit
                key == "Status" -> out.put(key, STOCK_TAKE_STATUS.getOrElse(value.asInt()) { "Open" })
                key in DATE_ONLY_FIELDS -> if (value.isNull) out.putNull(key) else out.put(key, dayOf(value).toString())
                key in DECIMAL_FIELDS -> if (value.isNull) out.putNull(key) else out.set<JsonNode>(key, decimal(value))
                else -> out.set<JsonNode>(key, value)
            }
        }
        return out
    }

    /** A DateOnly on the wire: days since 0001-01-01, or ISO text. */
    private fun dayOf(node: JsonNode): LocalDate =
        if (node.isNumber) LocalDate.ofEpochDay(node.asLong() - DAY_NUMBER_OF_EPOCH) else LocalDate.parse(node.asText().take(10))

    private fun storeStockTakes(storeId: String?): List<ObjectNode> =
        state.syncedRows("StockTake").filter { storeId == null || sameId(it.path("StoreId"), storeId) }

    private fun stockTakeCounts(call: Call): Reply {
        val closingDate = call.query["closingDate"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?: return json(400, message("closingDate is required."))
        val storeId = call.query["storeId"] ?: state.storeIdOf(call.deviceId)?.toString()
        val location = call.query["location"]?.takeIf { call.query["allLocations"] != "true" }
        val liveOnly = call.query["liveOnly"] == "true"
        val rows = storeStockTakes(storeId).filter { row ->
            dayOf(row.path("ClosingDate")) == closingDate &&
                (location == null || row.path("Location").asText("") == location) &&
                !(liveOnly && row.path("Status").asInt() == STOCK_TAKE_SUBMITTED)
        }
        return json(200, mapper.createArrayNode().addAll(rows.map(::stockTakeJson)))
    }

    private fun stockTakeProgress(call: Call): Reply {
        val storeId = call.query["storeId"] ?: state.storeIdOf(call.deviceId)?.toString()
        val open = storeStockTakes(storeId).filter { it.path("Status").asInt() != STOCK_TAKE_SUBMITTED }
        val answer = mapper.createObjectNode().put("Today", LocalDate.now().toString())
        val dates = open.map { dayOf(it.path("ClosingDate")) }.distinct().sorted()
        if (dates.isEmpty()) {
            answer.putNull("InProgress")
        } else {
            val progress = answer.putObject("InProgress")
                .put("From", dates.first().toString())
                .put("LatestDate", dates.last().toString())
                .put("Counts", open.size)
                .put("Products", open.map { it.path("ProductId").asText().lowercase() }.distinct().size)
            progress.putArray("Dates").also { a -> dates.forEach { a.add(it.toString()) } }
        }
        answer.put("LastSaleAt", state.syncedRows("Ticket").mapNotNull { odt(it.path("Timestamp")) }.maxOrNull()?.toString())
        return json(200, answer)
    }

    private fun odt(node: JsonNode): OffsetDateTime? = runCatching { OffsetDateTime.parse(node.asText()) }.getOrNull()

    /**
     * What moved in and out of [productId] after [closingDate] ended and up to [countedAt]: the
     * drained sale lines of tickets stamped in between move it out; nothing moves it in here.
     */
    private fun movedSinceClose(productId: String, closingDate: LocalDate, countedAt: OffsetDateTime): Pair<BigDecimal, BigDecimal> {
        val closeEnds = closingDate.plusDays(1).atStartOfDay().atOffset(countedAt.offset)
        val tickets = state.syncedRows("Ticket")
            .filter { t -> odt(t.path("Timestamp"))?.let { it >= closeEnds && it <= countedAt } == true }
            .map { it.path("TicketId").asText().lowercase() }
            .toSet()
        val out = state.syncedRows("LineItem")
            .filter { sameId(it.path("ProductId"), productId) && it.path("TicketId").asText().lowercase() in tickets }
            .fold(BigDecimal.ZERO) { sum, line -> sum + (line.path("Quantity").asText("0").toBigDecimalOrNull() ?: BigDecimal.ZERO) }
        return BigDecimal.ZERO to out
    }

    /** The preview of one item: the figures and the stock at close they give. */
    private fun preview(productId: String, closingDate: LocalDate, countedAt: OffsetDateTime, counted: BigDecimal): ObjectNode {
        val (movedIn, movedOut) = movedSinceClose(productId, closingDate, countedAt)
        val node = mapper.createObjectNode().put("productId", productId)
        node.set<JsonNode>("countedUnit", mapper.nodeFactory.numberNode(counted - movedIn + movedOut))
        node.set<JsonNode>("movedIn", mapper.nodeFactory.numberNode(movedIn))
        node.set<JsonNode>("movedOut", mapper.nodeFactory.numberNode(movedOut))
        return node
    }

    private fun rollBackPreview(call: Call): Reply {
        val body = readJson(call)
        val productId = body.path("productId").asText("")
        val closingDate = runCatching { LocalDate.parse(body.path("closingDate").asText()) }.getOrNull()
        val countedAt = odt(body.path("countedAt"))
        if (productId.isBlank() || closingDate == null || countedAt == null) {
            return json(400, mapper.createObjectNode().put("success", false).put("message", "productId, closingDate and countedAt are required."))
        }
        val storeId = body.path("storeId").asText(null) ?: state.storeIdOf(call.deviceId)?.toString()
        val counted = body.path("physicalCount").asText("0").toBigDecimalOrNull() ?: BigDecimal.ZERO
        val answer = preview(productId, closingDate, countedAt, counted).put("success", true)
        // The latest close the back office already submitted a count of this product for.
        val submitted = storeStockTakes(storeId)
            .filter { sameId(it.path("ProductId"), productId) && it.path("Status").asInt() == STOCK_TAKE_SUBMITTED }
            .maxOfOrNull { dayOf(it.path("ClosingDate")) }
        answer.put("latestSubmittedClose", submitted?.toString())
        return json(200, answer)
    }

    private fun rollBackPreviewBatch(call: Call): Reply {
        val body = readJson(call)
        val closingDate = runCatching { LocalDate.parse(body.path("closingDate").asText()) }.getOrNull()
            ?: return json(400, mapper.createObjectNode().put("success", false).put("message", "closingDate is required."))
        val answer = mapper.createObjectNode().put("success", true)
        val items = answer.putArray("items")
        for (item in body.path("items")) {
            val countedAt = odt(item.path("countedAt")) ?: continue
            val counted = item.path("physicalCount").asText("0").toBigDecimalOrNull() ?: BigDecimal.ZERO
            items.add(preview(item.path("productId").asText(""), closingDate, countedAt, counted))
        }
        return json(200, answer)
    }

    private fun nextTillSequence(call: Call): Reply {
        val versionDay = call.query["versionDay"]?.toIntOrNull()
            ?: return json(400, message("versionDay is required."))
        val scope = call.query["deviceId"] ?: call.deviceId.toString()
        // Till numbers read {versionDay}-{device code}-{sequence}; the next one follows the
        // highest this device (or store) has drained for that day.
        val highest = state.syncedRows("SalesTill")
            .filter { sameId(it.path("DeviceId"), scope) || sameId(it.path("StoreId"), scope) }
            .map { it.path("No").asText("") }
            .filter { it.startsWith("$versionDay-") }
            .mapNotNull { it.substringAfterLast('-').toIntOrNull() }
            .maxOrNull() ?: 0
        return json(200, mapper.createObjectNode().put("nextSequence", highest + 1))
    }

    private fun activeTill(call: Call): Reply {
        val cashierId = call.query["cashierId"] ?: return json(400, message("cashierId is required."))
        val till = state.syncedRows("SalesTill")
            .filter { sameId(it.path("CashierId"), cashierId) && it.path("Status").asInt() != TILL_CLOSED }
            .maxByOrNull { it.path("Opened").asText("") }
            ?: return json(200, mapper.createObjectNode().put("found", false))
        val deviceId = till.path("DeviceId").asText("")
        val device = runCatching { state.devices[UUID.fromString(deviceId)] }.getOrNull()
        val store = runCatching { state.store(UUID.fromString(till.path("StoreId").asText())) }.getOrNull()
        return json(
            200,
            mapper.createObjectNode()
                .put("found", true)
                .put("salesTillId", till.path("SalesTillId").asText())
                .put("no", till.path("No").asText())
                .put("deviceId", deviceId)
                .put("storeId", till.path("StoreId").asText())
                .put("deviceName", device?.path("Name")?.asText())
                .put("branchName", store?.path("Name")?.asText()),
        )
    }

    private fun salesTill(call: Call): Reply =
        state.syncedRow("SalesTill", call.groups[0])?.let { json(200, it) }
            ?: json(404, message("No sales till ${call.groups[0]}."))

    private fun receiptDesigns(call: Call): Reply = json(200, odata(state.table("ReceiptDesign"), call.query))

    // ---- kitchens and printers of the store -----------------------------------------------

    private fun storeRows(call: Call, table: String): List<ObjectNode> {
        val storeId = state.storeIdOf(call.deviceId)
        return state.table(table).filter { it.path("StoreId").asText("").isBlank() || sameId(it.path("StoreId"), storeId) }
    }

    private fun kitchens(call: Call): Reply = json(200, odata(storeRows(call, "Kitchen"), call.query))

    private fun printerConfigs(call: Call): Reply = json(200, odata(storeRows(call, "PrinterConfig"), call.query))

    // ---- products: lookup and writes ------------------------------------------------------

    /** The catalog row whose code, or one of whose barcodes, is [code]. */
    private fun productByCode(code: String): ObjectNode? = state.table("Product").firstOrNull { p ->
        p.path("Code").asText("").equals(code, ignoreCase = true) ||
            p.path("AlternateBarcodes").any { it.path("Barcode").asText("").equals(code, ignoreCase = true) }
    }

    private fun productRow(id: String): ObjectNode? = state.table("Product").firstOrNull { sameId(it.path("ProductId"), id) }

    private fun product(call: Call): Reply =
        productRow(call.groups[0])?.let { json(200, it) } ?: json(404, message("No product ${call.groups[0]}."))

    /** The body's fields under the catalog's own names (ProductId, Name, ...), whatever their case. */
    private fun productFields(body: JsonNode): ObjectNode {
        val known = state.table("Product").flatMap { it.fieldNames().asSequence().toList() }.toSet()
        val out = mapper.createObjectNode()
        body.fields().forEach { (key, value) ->
            out.set<JsonNode>(known.firstOrNull { it.equals(key, ignoreCase = true) } ?: key.replaceFirstChar { it.uppercase() }, value)
        }
        return out
    }

    private fun createProduct(call: Call): Reply {
        val row = productFields(readJson(call))
        val id = row.path("ProductId").asText("").ifBlank { UUID.randomUUID().toString() }
        row.put("ProductId", id)
        val code = row.path("Code").asText("")
        if (code.isNotBlank() && productByCode(code) != null) {
            return json(409, message("The code $code is already used by another product."))
        }
        if (productRow(id) != null) return json(409, message("Product $id already exists."))
        state.table("Product").add(row)
        return json(201, mapper.createObjectNode().put("productId", id))
    }

    private fun updateProduct(call: Call): Reply {
        val row = productRow(call.groups[0]) ?: return json(404, message("No product ${call.groups[0]}."))
        val changes = productFields(readJson(call))
        changes.remove("ProductId")
        row.setAll<JsonNode>(changes)
        return noContent()
    }

    // ---- dining tables and their sessions -------------------------------------------------

    private fun diningTables(call: Call): Reply = json(200, odata(storeRows(call, "DiningTable"), call.query))

    private fun takeawayTable(call: Call): Reply {
        val storeId = call.query["storeId"]?.takeIf { it.isNotBlank() } ?: state.storeIdOf(call.deviceId)?.toString()
            ?: return json(400, message("storeId is required."))
        val tables = state.table("DiningTable")
        val existing = tables.firstOrNull {
            sameId(it.path("StoreId"), storeId) && it.path("Type").asText("").equals("Takeaway", ignoreCase = true) &&
                !it.path("IsDiscontinued").asBoolean(false)
        }
        if (existing != null) return json(200, existing)
        val made = mapper.createObjectNode()
            .put("DiningTableId", UUID.randomUUID().toString())
            .put("StoreId", storeId)
            .put("No", "TA")
            .put("Location", "Takeaway")
            .put("Type", "Takeaway")
            .put("CanBeReserved", false)
        tables += made
        return json(200, made)
    }

    private fun recentTableSessions(call: Call): Reply {
        val tableIds = storeRows(call, "DiningTable").map { it.path("DiningTableId").asText("").lowercase() }.toSet()
        val rows = state.syncedRows("TableSession")
            .filter { it.path("DiningTableId").asText("").lowercase() in tableIds }
            .sortedByDescending { it.path("Timestamp").asText("") }
        val page = mapper.createObjectNode()
        page.putArray("value").addAll(rows.take(call.query["\$top"]?.toIntOrNull() ?: rows.size))
        return json(200, page)
    }

    // ---- order requests (online shop orders for the counter) ------------------------------

    private fun orderRow(id: String): ObjectNode? = state.table("OrderRequest").firstOrNull { sameId(it.path("OrderRequestId"), id) }

    private fun placeOrderRequest(call: Call): Reply {
        val order = readJson(call) as? ObjectNode ?: return json(400, message("A JSON object is expected."))
        val storeId = order.path("StoreId").asText("")
        if (state.store(runCatching { UUID.fromString(storeId) }.getOrNull()) == null) return json(400, message("Unknown StoreId $storeId."))
        val now = java.time.OffsetDateTime.now()
        val orders = state.table("OrderRequest")
        order.put("OrderRequestId", order.path("OrderRequestId").asText("").ifBlank { UUID.randomUUID().toString() })
        order.put("OrderNo", "A%03d".format(orders.count { sameId(it.path("StoreId"), storeId) } + 1))
        order.put("Status", "Pending")
        order.put("OrderMade", now.toString())
        order.put("Date", storeToday(storeId).toString())
        orders += order
        return json(201, order)
    }

    private fun todayOrderRequests(call: Call): Reply {
        val storeId = call.query["storeId"] ?: state.storeIdOf(call.deviceId)?.toString()
        val today = storeToday(storeId).toString()
        val rows = state.table("OrderRequest").filter { sameId(it.path("StoreId"), storeId) && it.path("Date").asText("") == today }
        val page = mapper.createObjectNode()
        page.putArray("value").addAll(rows)
        return json(200, page)
    }

    /** The store's day in its own time zone, which an order request's Date and the counters' days follow. */
    private fun storeToday(storeId: String?): LocalDate = LocalDate.now(storeZone(storeId) ?: ZoneId.systemDefault())

    /** The store's TimeZoneId, or null for an unknown store or zone. */
    private fun storeZone(storeId: String?): ZoneId? =
        runCatching { ZoneId.of(state.store(UUID.fromString(storeId))?.path("TimeZoneId")?.asText()) }.getOrNull()

    private fun orderRequest(call: Call): Reply =
        orderRow(call.groups[0])?.let { json(200, it) } ?: json(404, message("No order request ${call.groups[0]}."))

    private fun orderRequestStep(call: Call): Reply {
        val order = orderRow(call.groups[0]) ?: return json(404, message("No order request ${call.groups[0]}."))
        val body = readJson(call)
        val now = java.time.OffsetDateTime.now().toString()
        val status = when (call.groups[1]) {
            "accept", "paid-send-to-kitchen" -> {
                order.put("AcceptedAt", now)
                body.path("ReadyInMinutes").takeIf { it.isInt }?.let { order.put("KitchenReadyInMinutes", it.asInt()) }
                "Accepted"
            }
            "ready" -> "ReadyForPickup"
            "dispatch" -> "OutForDelivery"
            "delivered" -> "Delivered"
            "complete" -> "Completed"
            "cancel" -> {
                order.put("ResolutionReason", body.path("Reason").asText(""))
                "Cancelled"
            }
            "payment-received" -> {
                order.put("PaymentStatus", "Verified")
                order.put("PaymentVerifiedAt", now)
                body.path("Staff").takeIf { it.isTextual }?.let { order.put("PaymentVerifiedBy", it.asText()) }
                null
            }
            else -> return json(404, message("No step ${call.groups[1]} for an order request."))
        }
        if (status != null) moveOrder(order, status, body.path("Staff").asText(null))
        return noContent()
    }

    // ---- drain, error log, cash photos ----------------------------------------------------

    private fun drain(call: Call): Reply {
        val batch = runCatching { DrainBatch.decode(call.body) }.getOrElse {
            return json(400, message("Unreadable drain batch: ${it.message}"))
        }
        val no = state.drainMessages.size + 1
        fun answer(success: Boolean, error: String?, closed: List<String> = emptyList()): Reply {
            val reply = if (success) "ok" + (if (closed.isEmpty()) "" else " closed tills $closed") else "refused: $error"
            state.drainMessages += BackendState.DrainMessage(
                no, call.deviceId, Instant.now(), batch.rows.filterValues { it.isNotEmpty() }.mapValues { it.value.size }, reply,
            )
            return Reply(200, "application/x-msgpack", DrainBatch.reply(success, error, 0, closed))
        }
        if (batch.deviceId != call.deviceId) {
            return answer(false, "The batch names device ${batch.deviceId}, not this token's device.")
        }
        // Tills the back office already holds as closed, by id.
        val closedTills = state.syncedRows("SalesTill")
            .filter { it.path("Status").asInt() == TILL_CLOSED }
            .associateBy { it.path("SalesTillId").asText("").lowercase() }
        batch.rows["ReturnedReceipt"].orEmpty().firstOrNull { closedTills.containsKey(it.path("ReturnedTillId").asText("").lowercase()) }
            ?.let { refund ->
                val till = closedTills.getValue(refund.path("ReturnedTillId").asText().lowercase())
                answer(false, "closed_till_refund")
                return json(
                    409,
                    mapper.createObjectNode()
                        .put("error", "closed_till_refund")
                        .put("returnedReceiptNo", refund.path("No").asText())
                        .put("message", "Till ${till.path("No").asText()} is already closed; the refund cannot be added to it."),
                )
            }
        // Sales that name a till closed before this batch are kept, and the till is reported.
        val closedNos = (batch.rows["Ticket"].orEmpty() + batch.rows["Receipt"].orEmpty())
            .mapNotNull { closedTills[it.path("TillId").asText("").lowercase()]?.path("No")?.asText() }
            .distinct()
        for ((entity, rows) in batch.rows) rows.forEach { state.upsertSynced(entity, it) }
        adoptServiceRows(batch.rows)
        return answer(true, null, closedNos)
    }

    private fun errorLogEntry(call: Call): Reply {
        val entry = readJson(call) as? ObjectNode ?: return json(400, message("A JSON object is expected."))
        entry.put("DeviceId", call.deviceId.toString())
        entry.put("ReceivedAt", Instant.now().toString())
        state.errorLog += entry
        return json(200, mapper.createObjectNode().put("id", state.errorLog.size))
    }

    private fun cashPhotos(call: Call): Reply {
        val body = readJson(call)
        val movementId = body.path("cashMovementId").asText("")
        val uploaded = mapper.createObjectNode()
        val list = uploaded.putArray("uploaded")
        for (photo in body.path("photos")) {
            val attachmentId = photo.path("attachmentId").asText("")
            val bytes = runCatching { Base64.getDecoder().decode(photo.path("contentBase64").asText("")) }.getOrNull()
            if (attachmentId.isBlank() || bytes == null || bytes.isEmpty()) continue
            val extension = photo.path("extension").asText("jpg").ifBlank { "jpg" }
            val storeId = "cash-photos/${UUID.randomUUID()}.$extension"
            state.cashPhotos[storeId] = BackendState.CashPhoto(
                storeId, movementId, attachmentId, photo.path("fileName").asText(""), extension, bytes,
            )
            list.addObject().put("attachmentId", attachmentId).put("storeId", storeId)
        }
        return json(200, uploaded)
    }

    // ---- owner accounts, members, service desk ---------------------------------------------

    /** Owner accounts linked to the tenant, by account number; none in the seed. */
    private val ownerAccounts = HashMap<String, ObjectNode>()

    // Google is offered everywhere, LINE only in Thailand, where owners sign in with it.
    private fun authProviders(call: Call): Reply {
        val country = call.query["country"]?.uppercase() ?: state.organization.path("country").asText()
        return json(
            200,
            mapper.createObjectNode()
                .put("Google", true)
                .put("GoogleWebClientId", "stand-in-${call.groups[0]}.apps.example")
                .put("Line", country == "TH"),
        )
    }

    private fun ownerAccount(call: Call): Reply =
        json(200, mapper.createObjectNode().put("NeedsLink", !ownerAccounts.containsKey(state.organization.path("accountNo").asText())))

    // A member's name is changed by an employee allowed to rename members; the new name goes into
    // the member table the setup database is built from.
    private fun renameMember(call: Call): Reply {
        val body = readJson(call)
        val employee = storeEmployees(call).firstOrNull { sameId(it.path("EmployeeId"), body.path("EmployeeId").asText()) }
        if (employee == null || !employee.path("CanEditMemberName").asBoolean() || employee.path("IsDiscontinued").asBoolean()) {
            return json(403, message("This employee may not rename members."))
        }
        val name = body.path("Name").asText("").trim()
        if (name.isEmpty()) return json(400, message("Name is required."))
        val member = state.table("Customer").firstOrNull { sameId(it.path("CustomerId"), call.groups[0]) }
            ?: return json(404, message("No member ${call.groups[0]}."))
        member.put("Name", name)
        return json(200, mapper.createObjectNode().put("CustomerId", member.path("CustomerId").asText()).put("Name", name))
    }

    /**
     * The seed's appointments give a time of day (`At`); they are put on today's date in the
     * store's time zone, so the desk always opens on a day with bookings.
     */
    private fun placeDiary() {
        for (row in state.table("ServiceAppointment")) {
            val at = row.path("At").asText("").takeIf { it.isNotBlank() } ?: continue
            val storeZone = state.table("Store").firstOrNull()?.path("TimeZoneId")?.asText()?.takeIf { it.isNotBlank() }
            val zone = storeZone?.let { ZoneId.of(it) } ?: ZoneId.systemDefault()
            val start = LocalDate.now(zone).atTime(LocalTime.parse(at)).atZone(zone).toOffsetDateTime()
            row.put("StartTime", start.toString())
            row.put("EndTime", start.plusMinutes(row.path("Duration").asLong(30)).toString())
            row.remove("At")
        }
    }

    /**
     * Appointments, members and package balances a device drained replace their rows in the
     * tables the setup database is built from. The drain carries enums as numbers; the tables
     * hold their names.
     */
    private fun adoptServiceRows(rows: Map<String, List<ObjectNode>>) {
        for (drained in rows["ServiceAppointment"].orEmpty()) {
            val row = tableRow(drained, "ServiceAppointment",
                listOf("CustomerId", "EmployeeId", "ProductId", "ServiceDefinitionId", "TicketId", "StartTime", "EndTime",
                    "Duration", "CustomerName", "CustomerPhone", "Notes", "CancellationReason", "DepositAmount",
                    "DepositPaid", "RebookedFromAppointmentId"))
            drained.get("Status")?.takeIf { it.isNumber }?.let { row.put("Status", APPOINTMENT_STATUS.getOrNull(it.asInt())) }
            drained.get("Source")?.takeIf { it.isNumber }?.let { row.put("Source", APPOINTMENT_SOURCE.getOrNull(it.asInt())) }
        }
        for (drained in rows["Customer"].orEmpty()) {
            tableRow(drained, "Customer", listOf("Name", "Telephone", "Category", "Tier", "MembershipTier"))
        }
        for (drained in rows["CustomerPackageBalance"].orEmpty()) {
            val row = tableRow(drained, "CustomerPackageBalance",
                listOf("CustomerId", "ServicePackageId", "TicketId", "TotalSessions", "UsedSessions", "PurchaseDate",
                    "ExpiryDate", "PackageName", "ServiceProductId", "ServiceName", "PricePaid", "SinglePrice",
                    "ReceiptNo", "CustomerName", "CustomerPhone", "RefundedAmount", "LedgerTracked"))
            drained.get("Status")?.takeIf { it.isNumber }?.let { row.put("Status", PACKAGE_STATUS.getOrNull(it.asInt())) }
        }
    }

    /** The table row of [drained]'s id (added when new) with [fields] copied over. */
    private fun tableRow(drained: ObjectNode, table: String, fields: List<String>): ObjectNode {
        val id = drained.path("${table}Id").asText("")
        val row = state.table(table).firstOrNull { sameId(it.path("${table}Id"), id) }
            ?: mapper.createObjectNode().put("${table}Id", id).also { state.table(table) += it }
        for (field in fields) drained.get(field)?.let { row.set<JsonNode>(field, it.deepCopy()) }
        return row
    }

    // ---- public documents -----------------------------------------------------------------

    private fun eula(call: Call): Reply {
        val audience = call.query["audience"] ?: "shop"
        val lang = call.query["lang"] ?: "en"
        val docs = state.eulas.filter { it.path("Audience").asText().equals(audience, ignoreCase = true) }
        val doc = docs.firstOrNull { it.path("Lang").asText().equals(lang, ignoreCase = true) }
            ?: docs.firstOrNull { it.path("Lang").asText() == "en" }
            ?: return json(404, message("No EULA for audience $audience."))
        return json(200, doc.deepCopy().also { it.remove(listOf("Audience", "Lang")) })
    }

    private fun updateManifest(call: Call): Reply {
        val release = state.appReleases[call.groups[0]] ?: return json(404, message("No release ${call.groups[0]}."))
        val app = call.groups[0].removePrefix("version.").removeSuffix(".json")
        return json(
            200,
            mapper.createObjectNode()
                .put("versionCode", release.path("versionCode").asInt())
                .put("versionName", release.path("versionName").asText())
                .put("apkUrl", "${call.baseUrl}${call.path.substringBeforeLast('/')}/$app.apk")
                .put("minSupported", release.path("minSupported").asInt())
                .put("notes", release.path("notes").asText(null))
                .put("publishedUtc", release.path("publishedUtc").asText(null)),
        )
    }

    // ---- terminal inventory: PIN, roster, stock audit ----------------------------------------

    /** Wrong PINs in a row, by device; five lock the device's PIN pad out. */
    private val pinFailures = HashMap<UUID, Int>()

    private fun verifyInventoryPin(call: Call): Reply {
        val pin = readJson(call).path("pin").asText("")
        val reply = mapper.createObjectNode()
        if ((pinFailures[call.deviceId] ?: 0) >= PIN_LOCKOUT) {
            return json(200, reply.put("success", false).put("lockedOut", true).put("error", "Too many wrong PINs."))
        }
        val employee = storeEmployees(call).firstOrNull { it.path("Pin").asText() == pin && !it.path("IsDiscontinued").asBoolean() }
        if (employee == null) {
            val failures = (pinFailures[call.deviceId] ?: 0) + 1
            pinFailures[call.deviceId] = failures
            return json(200, reply.put("success", false).put("lockedOut", failures >= PIN_LOCKOUT).put("error", "Wrong PIN."))
        }
        pinFailures.remove(call.deviceId)
        reply.put("success", true).put("lockedOut", false)
        val e = reply.putObject("employee")
            .put("employeeId", employee.path("EmployeeId").asText())
            .put("name", employee.path("Name").asText())
        val roles = e.putArray("roles")
        listOf("IsCashier", "IsWaiter", "IsSupervisor", "IsAdministrator").filter { employee.path(it).asBoolean() }
            .forEach { roles.add(it.removePrefix("Is")) }
        return json(200, reply)
    }

    private fun inventoryEmployees(call: Call): Reply {
        val reply = mapper.createObjectNode()
        val list = reply.putArray("employees")
        storeEmployees(call).filter { !it.path("IsDiscontinued").asBoolean() }.forEach {
            list.addObject().put("employeeId", it.path("EmployeeId").asText()).put("name", it.path("Name").asText()).put("pin", it.path("Pin").asText())
        }
        return json(200, reply)
    }

    private fun auditWorklist(call: Call): Reply {
        val wanted = call.query["category"]?.takeIf { it.isNotBlank() }
        val products = state.table("Product").filter { it.path("TrackInventory").asBoolean() }
            .filter { wanted == null || it.path("Category").asText() == wanted }
        val limit = call.query["limit"]?.toIntOrNull() ?: products.size
        val reply = mapper.createObjectNode().put("totalCandidates", products.size).put("truncated", products.size > limit)
        val items = reply.putArray("items")
        for (p in products.take(limit)) {
            val id = UUID.fromString(p.path("ProductId").asText())
            items.addObject()
                .put("productId", id.toString())
                .put("productCode", p.path("Sku").asText(p.path("Code").asText()))
                .put("productName", p.path("Name").asText())
                .put("category", p.path("Category").asText(null))
                .put("barcode", p.path("Code").asText())
                .put("computedStock", shelf.onHand(id))
                .put("lastCountedUnit", shelf.placements.firstOrNull { it.productId == id }?.lastCountQty ?: java.math.BigDecimal.ZERO)
                .put("purchasedSinceLast", java.math.BigDecimal.ZERO)
                .put("soldSinceLast", java.math.BigDecimal.ZERO)
                .put("unitCost", p.path("Buying").decimalValue())
                .put("isDiscontinued", p.path("IsDiscontinued").asBoolean())
        }
        val categories = reply.putArray("categories")
        products.map { it.path("Category").asText() }.filter { it.isNotBlank() }.distinct().sorted().forEach { categories.add(it) }
        return json(200, reply)
    }

    private fun auditSession(call: Call): Reply {
        val body = readJson(call) as? ObjectNode ?: return json(400, message("A JSON object is expected."))
        val id = body.path("auditSessionId").asText("")
        if (id.isBlank() || !body.path("lines").isArray) return json(400, message("auditSessionId and lines are required."))
        shelf.auditSessions[id.lowercase()]?.let { return json(200, it.path("answer")) }
        var variances = 0
        var net = java.math.BigDecimal.ZERO
        for (line in body.path("lines")) {
            val productId = runCatching { UUID.fromString(line.path("productId").asText()) }.getOrNull() ?: continue
            val counted = line.path("countedUnit").decimalValue()
            val variance = counted - shelf.onHand(productId)
            if (variance.signum() != 0) {
                variances++
                net += variance * (shelf.product(productId)?.path("Buying")?.decimalValue() ?: java.math.BigDecimal.ZERO)
                // The count is the stock on hand now; the difference is booked against the backroom.
                shelf.backroom[productId] = (shelf.free(productId) + variance).max(java.math.BigDecimal.ZERO)
            }
        }
        val reference = "AUD-%04d".format(shelf.auditSessions.size + 1)
        val answer = mapper.createObjectNode().put("success", true).put("auditSessionId", id).put("reference", reference)
            .put("variances", variances).put("netVarianceValue", net)
        body.put("reference", reference).set<JsonNode>("answer", answer)
        shelf.auditSessions[id.lowercase()] = body
        return json(200, answer)
    }

    // ---- shelf ops --------------------------------------------------------------------------

    private fun shelfTasks(call: Call): Reply {
        val openOnly = call.query["openOnly"]?.toBoolean() ?: true
        val employee = call.query["employeeId"]
        val list = mapper.createArrayNode()
        shelf.tasks.values.filter { !openOnly || it.open }
            .filter { employee == null || it.claimedById.equals(employee, ignoreCase = true) }
            .forEach { list.add(shelf.taskJson(it)) }
        return json(200, list)
    }

    private fun shelfTask(call: Call): Reply =
        shelfTaskById(call.groups[0])?.let { json(200, shelf.taskJson(it)) } ?: json(404, message("No shelf task ${call.groups[0]}."))

    private fun shelfTaskById(id: String): ShelfOpsState.Task? = runCatching { shelf.tasks[UUID.fromString(id)] }.getOrNull()

    private fun shelfChanges(call: Call): Reply {
        val after = call.query["after"]?.toLongOrNull() ?: 0L
        val reply = mapper.createObjectNode()
            .put("Cursor", (shelf.tasks.values.maxOfOrNull { it.seq } ?: 0L).toString())
            .put("ServerAt", shelf.now().toString())
        val tasks = reply.putArray("Tasks")
        shelf.tasks.values.filter { it.seq > after }.forEach { tasks.add(shelf.taskJson(it)) }
        val alerts = reply.putArray("Alerts")
        for (p in shelf.placements) {
            val balance = shelf.balanceJson(p)
            if (balance.path("Severity").isNull) continue
            alerts.addObject()
                .put("ShelfAlertId", p.placementId.toString())
                .put("LocationCode", p.locationCode)
                .put("Zone", p.zone)
                .put("ProductId", p.productId.toString())
                .put("ProductName", balance.path("ProductName").asText())
                .put("Severity", balance.path("Severity").asText())
                .put("Estimate", p.estimate)
                .put("TaskId", shelf.tasks.values.firstOrNull { it.placement === p && it.open }?.id?.toString())
        }
        return json(200, reply)
    }

    private fun shelfScan(call: Call): Reply {
        val code = call.query["code"].orEmpty().trim()
        val reply = mapper.createObjectNode().put("Code", code)
        val placements = reply.putArray("Placements")
        val placement = shelf.placementAt(code)
        val product = state.table("Product").firstOrNull {
            it.path("Code").asText().equals(code, true) || it.path("Sku").asText().equals(code, true) ||
                it.path("AlternateBarcodes").any { b -> b.path("Barcode").asText() == code }
        }
        when {
            code.equals(shelf.sourceCode, ignoreCase = true) -> reply.put("Kind", "Source").put("LocationCode", shelf.sourceCode)
            placement != null -> {
                reply.put("Kind", "Location").put("LocationCode", placement.locationCode).put("PlacementId", placement.placementId.toString())
                    .put("ProductId", placement.productId.toString()).put("ProductName", shelf.product(placement.productId)?.path("Name")?.asText())
                placement.packSize?.let { reply.put("PackSize", it) }
                placements.add(shelf.balanceJson(placement))
            }
            product != null -> {
                val id = UUID.fromString(product.path("ProductId").asText())
                reply.put("Kind", "Product").put("ProductId", id.toString()).put("ProductName", product.path("Name").asText())
                shelf.placements.filter { it.productId == id }.forEach { placements.add(shelf.balanceJson(it)) }
            }
            else -> reply.put("Kind", "Unknown")
        }
        return json(200, reply)
    }

    private fun shelfLocation(call: Call): Reply {
        val code = URLDecoder.decode(call.groups[0], "UTF-8")
        return shelf.placementAt(code)?.let { json(200, shelf.balanceJson(it)) } ?: json(404, message("No placement at $code."))
    }

    private fun shelfBalances(call: Call): Reply =
        json(200, mapper.createArrayNode().also { arr -> shelf.placements.forEach { arr.add(shelf.balanceJson(it)) } })

    private fun shelfSettings(call: Call): Reply = json(
        200,
        mapper.createObjectNode().put("ClaimHoldMinutes", shelf.claimHoldMinutes).put("SourceLocationName", "Backroom").put("LowWarningPercent", 25),
    )

    private fun shelfPresence(call: Call): Reply {
        val body = readJson(call) as? ObjectNode ?: return json(400, message("A JSON object is expected."))
        shelf.presence[body.path("EmployeeId").asText()] = body.put("At", shelf.now().toString())
        return noContent()
    }

    /** A command envelope: [outcome], its code and args, and what changed. */
    private fun envelope(
        outcome: String,
        code: String = outcome,
        args: Map<String, String> = emptyMap(),
        task: ShelfOpsState.Task? = null,
        receipt: ObjectNode? = null,
        count: ObjectNode? = null,
    ): ObjectNode {
        val o = mapper.createObjectNode().put("Outcome", outcome).put("Code", code)
        val a = o.putObject("Args")
        args.forEach { (k, v) -> a.put(k, v) }
        task?.let { o.set<JsonNode>("Task", shelf.taskJson(it)) }
        receipt?.let { o.set<JsonNode>("Receipt", it) }
        count?.let { o.set<JsonNode>("Count", it) }
        return o
    }

    /** Runs [handle] once per idempotency key; a resent command gets its first answer. */
    private fun command(call: Call, handle: (JsonNode) -> ObjectNode): Reply {
        val body = readJson(call)
        val key = body.path("IdempotencyKey").asText("")
        val answer = shelf.answered[key] ?: handle(body).also { if (key.isNotBlank()) shelf.answered[key] = it }
        val status = when (answer.path("Outcome").asText()) {
            "Ok", "Replay", "NeedsReview", "" -> 200
            "NotFound" -> 404
            "Invalid" -> 400
            else -> 409
        }
        return json(status, answer)
    }

    private fun shelfTaskCommand(call: Call): Reply = command(call) { body ->
        val task = shelfTaskById(call.groups[0]) ?: return@command envelope("NotFound", "TaskNotFound")
        val employeeId = body.path("EmployeeId").asText("")
        val employeeName = body.path("EmployeeName").asText("")
        val expected = body.path("ExpectedVersion").asInt(0)
        val now = shelf.now()
        if (!task.open) return@command envelope("NotAllowed", "TaskClosed", task = task)
        val heldByOther = task.claimedById != null && !task.claimedById.equals(employeeId, true) && (task.leaseUntil?.isAfter(now) ?: true)
        if (heldByOther) return@command envelope("ClaimedByOther", args = mapOf("Name" to task.claimedByName.orEmpty()), task = task)
        if (expected != 0 && expected != task.version) {
            return@command envelope("VersionChanged", args = mapOf("By" to (task.claimedByName ?: "the back office")), task = task)
        }
        val p = task.placement
        when (call.groups[1]) {
            "claim" -> {
                task.state = if (task.picked.signum() > 0) "Picked" else "Claimed"
                task.claimedById = employeeId
                task.claimedByName = employeeName
                task.claimedAt = now
                task.leaseUntil = now.plusMinutes(shelf.claimHoldMinutes.toLong())
            }
            "release" -> {
                if (task.picked.signum() > 0 && task.placed < task.picked) {
                    return@command envelope("NotAllowed", "HoldingGoods", mapOf("Picked" to task.picked.toPlainString()), task)
                }
                task.state = "Suggested"
                task.claimedById = null
                task.claimedByName = null
                task.claimedAt = null
                task.leaseUntil = null
            }
            "pick" -> {
                if (task.claimedById == null) return@command envelope("NotAllowed", "ClaimFirst", task = task)
                val quantity = body.path("Quantity").decimalValue()
                val free = shelf.free(p.productId)
                if (quantity > free) {
                    return@command envelope("InsufficientSource", args = mapOf("Free" to free.toPlainString(), "From" to "Backroom"), task = task)
                }
                shelf.backroom[p.productId] = free - quantity
                task.picked = quantity
                task.state = if (quantity.signum() == 0) "Completed" else "Picked"
                shelf.tasks[task.id] = task
                touchTask(task)
                return@command envelope("Ok", task = task, receipt = shelf.receipt(listOf(shelf.sourceCode to quantity.negate())))
            }
            "place" -> {
                if (task.picked.signum() == 0) return@command envelope("NotAllowed", "PickFirst", task = task)
                val scanned = body.path("ScannedLocationCode").asText("")
                if (!scanned.equals(p.locationCode, ignoreCase = true)) {
                    return@command envelope("WrongLocation", args = mapOf("Scanned" to scanned, "Expected" to p.locationCode), task = task)
                }
                val quantity = body.path("Quantity").decimalValue()
                if (quantity > task.picked) return@command envelope("Invalid", "MoreThanPicked", mapOf("Picked" to task.picked.toPlainString()), task)
                val fits = BigDecimal(p.capacity) - p.estimate
                if (quantity > fits) return@command envelope("OverCapacity", args = mapOf("Fits" to fits.max(BigDecimal.ZERO).toPlainString()), task = task)
                p.estimate += quantity
                val leftover = task.picked - quantity
                // A leftover sent back to the source goes back on the backroom's books.
                if (leftover.signum() > 0 && body.path("ReasonCode").asText() == "ReturnToSource") {
                    shelf.backroom[p.productId] = shelf.free(p.productId) + leftover
                }
                task.placed = quantity
                task.state = "Placed"
                touchTask(task)
                return@command envelope("Ok", task = task, receipt = shelf.receipt(listOf(p.locationCode to quantity)))
            }
        }
        touchTask(task)
        envelope("Ok", task = task)
    }

    private fun touchTask(task: ShelfOpsState.Task) {
        task.version++
        task.updatedAt = shelf.now()
        task.seq = (shelf.tasks.values.maxOfOrNull { it.seq } ?: 0L) + 1
    }

    /** A shelf count: the count becomes the shelf's estimate; a task it finishes closes. */
    private fun countLine(body: JsonNode, location: String, quantity: BigDecimal, by: String): ObjectNode {
        val p = shelf.placementAt(location) ?: return envelope("NotFound", "LocationNotFound", mapOf("Scanned" to location))
        val expected = p.estimate
        p.estimate = quantity
        p.lastCountQty = quantity
        p.lastCountAt = shelf.now()
        p.lastCountBy = by
        p.confidence = "High"
        val variance = quantity - expected
        val review = variance.abs() > BigDecimal(REVIEW_VARIANCE)
        val count = mapper.createObjectNode().put("CountId", UUID.randomUUID().toString()).put("Counted", quantity)
            .put("Expected", expected).put("Variance", variance).put("Status", if (review) "Review" else "Recorded")
        val task = body.path("TaskId").asText(null)?.let { shelfTaskById(it) }
        if (task != null && task.open) {
            task.state = if (review) "Review" else "Completed"
            touchTask(task)
        }
        shelf.raiseIfLow(p, "Recount", mapOf("Counted" to quantity.toPlainString(), "Expected" to expected.toPlainString()))
        val args = mapOf("Counted" to quantity.toPlainString(), "Expected" to expected.toPlainString())
        return envelope(if (review) "NeedsReview" else "Ok", args = args, task = task, count = count, receipt = shelf.receipt(listOf(p.locationCode to variance)))
    }

    private fun shelfCount(call: Call): Reply = command(call) { body ->
        countLine(body, body.path("LocationCode").asText(""), body.path("Quantity").decimalValue(), body.path("EmployeeName").asText(""))
    }

    private fun shelfReport(call: Call): Reply = command(call) { body ->
        val location = body.path("LocationCode").asText("")
        val p = shelf.placementAt(location) ?: return@command envelope("NotFound", "LocationNotFound", mapOf("Scanned" to location))
        val kind = body.path("Kind").asText("")
        if (kind == "Empty") {
            p.estimate = BigDecimal.ZERO
            p.confidence = "High"
        }
        // Empty, low and refill reports all ask for a restock from the backroom.
        val task = if (kind == "Empty") shelf.raiseIfLow(p, "ConfirmedEmpty")
        else shelf.raiseIfLow(p, "StaffReported", mapOf("By" to body.path("EmployeeName").asText(""), "Kind" to kind))
            ?: shelf.tasks.values.firstOrNull { it.placement === p && it.open }
            ?: ShelfOpsState.Task(UUID.randomUUID(), p, "Move", (BigDecimal(p.target) - p.estimate).max(BigDecimal.ONE).min(shelf.free(p.productId)), "StaffReported")
                .also {
                    it.reasonArgs["By"] = body.path("EmployeeName").asText("")
                    it.reasonArgs["Kind"] = kind
                    shelf.tasks[it.id] = it
                    touchTask(it)
                }
        envelope("Ok", task = task, receipt = shelf.receipt(emptyList()))
    }

    private fun shelfInspection(call: Call): Reply = command(call) { body ->
        val results = mapper.createObjectNode()
        val list = results.putArray("Results")
        for (line in body.path("Lines")) {
            list.add(countLine(line, line.path("LocationCode").asText(""), line.path("Quantity").decimalValue(), body.path("EmployeeName").asText("")))
        }
        results
    }

    private fun shelfBasketClaim(call: Call): Reply = command(call) { body ->
        val employeeId = body.path("EmployeeId").asText("")
        val employeeName = body.path("EmployeeName").asText("")
        val results = mapper.createObjectNode()
        val list = results.putArray("Results")
        for (line in body.path("Lines")) {
            val location = line.path("LocationCode").asText("")
            val p = shelf.placementAt(location)
            if (p == null) {
                list.add(envelope("NotFound", "LocationNotFound", mapOf("Scanned" to location)))
                continue
            }
            val asked = line.path("Quantity").asInt()
            val room = (BigDecimal(p.target) - p.estimate).max(BigDecimal.ZERO).toInt()
            if (room == 0) {
                list.add(envelope("NotAllowed", "AlreadyAtTarget", mapOf("Location" to location, "Now" to p.estimate.toPlainString(), "Target" to p.target.toString())))
                continue
            }
            val quantity = minOf(asked, room, shelf.free(p.productId).toInt())
            if (quantity <= 0) {
                list.add(envelope("InsufficientSource", args = mapOf("Free" to "0", "From" to "Backroom")))
                continue
            }
            val open = shelf.tasks.values.firstOrNull { it.placement === p && it.open }
            if (open?.claimedById != null && !open.claimedById.equals(employeeId, true)) {
                list.add(envelope("ClaimedByOther", args = mapOf("Name" to open.claimedByName.orEmpty()), task = open))
                continue
            }
            val task = open ?: ShelfOpsState.Task(UUID.randomUUID(), p, "Move", BigDecimal(quantity), "StaffReported").also {
                it.reasonArgs["By"] = employeeName
                it.reasonArgs["Kind"] = "Inspection"
                shelf.tasks[it.id] = it
            }
            task.suggested = BigDecimal(quantity)
            task.state = "Claimed"
            task.claimedById = employeeId
            task.claimedByName = employeeName
            task.claimedAt = shelf.now()
            task.leaseUntil = shelf.now().plusMinutes(shelf.claimHoldMinutes.toLong())
            touchTask(task)
            val capped = quantity < asked
            list.add(
                envelope(
                    "Ok", if (capped) "CappedToTarget" else "Ok",
                    if (capped) mapOf("Quantity" to quantity.toString(), "Asked" to asked.toString(), "Now" to p.estimate.toPlainString()) else emptyMap(),
                    task,
                ),
            )
        }
        results
    }

    // ---- waiter handheld -------------------------------------------------------------------
    // Sessions, tickets, lines and kitchen dockets the waiter writes are kept with the drained rows
    // of the same entity, so the floor's recent sessions and the counter's reads see them.

    private fun stores(call: Call): Reply = json(200, odata(state.table("Store"), call.query))

    private fun seatingOptions(call: Call): Reply = json(200, odata(storeRows(call, "SeatingOption"), call.query))

    /** The body as an object, or null. */
    private fun bodyObject(call: Call): ObjectNode? = readJson(call) as? ObjectNode

    /** A table is taken while a session on it is open (not Available, Paid or Cleaning). */
    private fun openSessionOn(tableId: String): ObjectNode? = state.syncedRows("TableSession").firstOrNull {
        sameId(it.path("DiningTableId"), tableId) &&
            it.path("Status").asText("Available") !in setOf("Available", "Paid", "Cleaning")
    }

    private fun seatSession(call: Call): Reply {
        val session = bodyObject(call) ?: return json(400, message("A JSON object is expected."))
        val tableId = session.path("DiningTableId").asText("")
        val table = storeRows(call, "DiningTable").firstOrNull { sameId(it.path("DiningTableId"), tableId) }
            ?: return json(404, message("No dining table $tableId in this store."))
        val takeaway = table.path("Type").asText("").equals("Takeaway", ignoreCase = true)
        openSessionOn(tableId)?.takeIf { !takeaway }?.let {
            return json(409, message("Table ${table.path("No").asText()} is already taken."))
        }
        if (takeaway && session.path("CallNo").asText("").isBlank()) {
            // Takeaway orders get the next call number of the day.
            val today = LocalDate.now().toString()
            val count = state.syncedRows("TableSession").count {
                sameId(it.path("DiningTableId"), tableId) && it.path("Timestamp").asText("").startsWith(today)
            }
            session.put("CallNo", "%03d".format(count + 1))
        }
        state.upsertSynced("TableSession", session)
        return json(201, session)
    }

    /** Replaces the stored copy of `{entity}` [id] with the body; 404 when nothing is stored under it. */
    private fun replaceSynced(call: Call, entity: String): Reply {
        val id = call.groups[0]
        state.syncedRow(entity, id) ?: return json(404, message("No $entity $id."))
        val row = bodyObject(call) ?: return json(400, message("A JSON object is expected."))
        row.put("${entity}Id", id)
        state.upsertSynced(entity, row)
        return noContent()
    }

    private fun updateSession(call: Call): Reply = replaceSynced(call, "TableSession")

    private fun createSynced(call: Call, entity: String): Reply {
        val row = bodyObject(call) ?: return json(400, message("A JSON object is expected."))
        if (row.path("${entity}Id").asText("").isBlank()) return json(400, message("${entity}Id is required."))
        state.upsertSynced(entity, row)
        return json(201, mapper.createObjectNode().put("${entity}Id", row.path("${entity}Id").asText()))
    }

    private fun createTicket(call: Call): Reply = createSynced(call, "Ticket")

    private fun updateTicket(call: Call): Reply = replaceSynced(call, "Ticket")

    private fun lineItems(call: Call): Reply = json(200, odata(state.syncedRows("LineItem").toList(), call.query))

    private fun createLineItem(call: Call): Reply = createSynced(call, "LineItem")

    private fun updateLineItem(call: Call): Reply = replaceSynced(call, "LineItem")

    private fun deleteLineItem(call: Call): Reply {
        state.synced["LineItem"]?.remove(call.groups[0].lowercase())
            ?: return json(404, message("No LineItem ${call.groups[0]}."))
        return noContent()
    }

    /** A kitchen docket for the kitchen viewer; a recall comes as a docket of its own. */
    private fun kitchenOrder(call: Call): Reply {
        val order = bodyObject(call) ?: return json(400, message("A JSON object is expected."))
        val kitchenId = order.path("KitchenId").asText("")
        storeRows(call, "Kitchen").firstOrNull { sameId(it.path("KitchenId"), kitchenId) }
            ?: return json(404, message("No kitchen $kitchenId in this store."))
        state.upsertSynced("KitchenOrder", order)
        return json(200, mapper.createObjectNode().put("KitchenOrderId", order.path("KitchenOrderId").asText()))
    }

    /** Floor events other devices would be pushed; kept in order for the state dump. */
    private fun tableEvent(call: Call): Reply {
        val event = bodyObject(call) ?: return json(400, message("A JSON object is expected."))
        event.put("TableEventId", UUID.randomUUID().toString()).put("Timestamp", OffsetDateTime.now().toString())
        state.upsertSynced("TableEvent", event)
        return noContent()
    }

    /** The store's watched dishes (seed "WatchedDish" rows), less the portions the sent lines used. */
    private fun watchedStock(call: Call): Reply {
        val dishes = mapper.createArrayNode()
        for (row in storeRows(call, "WatchedDish")) {
            val productId = row.path("productId").asText("")
            val perPortion = row.path("perPortion").decimalValue().takeIf { it.signum() > 0 } ?: BigDecimal.ONE
            val used = state.syncedRows("LineItem")
                .filter { sameId(it.path("ProductId"), productId) && it.path("IsSentToKitchen").asBoolean(false) }
                .fold(BigDecimal.ZERO) { acc, line -> acc + line.path("Quantity").decimalValue().multiply(perPortion) }
            val left = row.path("ingredientLeft").decimalValue().subtract(used)
            dishes.add(
                row.deepCopy().put("ingredientLeft", left)
                    .put("left", left.divide(perPortion, 0, java.math.RoundingMode.FLOOR).max(BigDecimal.ZERO)),
            )
        }
        val reply = mapper.createObjectNode().put("success", true)
        reply.set<JsonNode>("dishes", dishes)
        return json(200, reply)
    }

    // ---- online orders queue: riders, queue steps, payment slips, the shop's pause ------------
    //   GET  /api/fb/order-requests/riders            -> {value:[{RiderId, Name, Telephone}]}: the
    //           store's riders (seed.json's Rider rows)
    //   POST /api/fb/order-requests/{id}/reject       {Reason, ReasonCode?} Pending -> Rejected
    //   POST .../{id}/preparing | deliver             Accepted -> Preparing | OutForDelivery -> Delivered
    //   POST .../{id}/paid-collected {StaffName}      a pick-up order ready or out -> Completed, paid;
    //           409 {Reason: NotCollectable} otherwise
    //   POST .../{id}/assign-rider {RiderId, RiderName, RiderPhone, Provider} -> the order's driver
    //   POST .../{id}/advance {To}                    forward along the order's timeline, the steps
    //           in between recorded as skipped; 409 for a move back or off the timeline
    //   POST .../{id}/undo                            the last move within 15 minutes goes back
    //   POST .../{id}/payment-proof?staff   image     the slip is kept; PaymentStatus AwaitingConfirmation
    //   GET  .../{id}/payment-proof                   -> the slip image; 404 when there is none
    //   GET  /api/lite/fnb-app-orders/settings?storeId -> the store's online shop (as /api/lite/online-shop
    //           keeps it) as the queue's shop strip reads it: {StoreId, Enabled, Listed, PrepMinutes, Pickup,
    //           Delivery, MaxKm, Products, HasQr, SelfDelivery, TakingOrders (listed and not paused),
    //           PausedUntil, PauseMinutes}
    //   POST /api/lite/fnb-app-orders/pause|resume?storeId -> settings; a pause lasts PauseMinutes
    // A step an order's status does not allow answers 409 with the refusal's message.

    /** Payment slips by order id: content type and bytes. */
    private val paymentProofs = HashMap<String, Pair<String, ByteArray>>()

    // The queue shows a refusal's body as its message: a JSON string; only paid-collected's
    // NotCollectable is an object, whose Reason the client reads to complete the order instead.
    private fun refusedStep(reason: String, text: String) =
        if (reason == "NotCollectable") json(409, mapper.createObjectNode().put("Reason", reason).put("message", text))
        else json(409, mapper.nodeFactory.textNode(text))

    private fun noContent() = Reply(204, "application/json; charset=utf-8", ByteArray(0))

    /** Whether the order goes out to the customer (own rider or courier) rather than being picked up. */
    private fun isDeliveryOrder(order: JsonNode): Boolean {
        val type = order.path("FulfillmentType").asText("")
        return type == "OwnDelivery" || type == "ThirdPartyCourier" ||
            (type.isEmpty() && order.path("Method").asText("") == "Delivery")
    }

    private fun timeline(order: JsonNode): List<String> =
        if (isDeliveryOrder(order)) listOf("Pending", "Accepted", "Preparing", "ReadyForPickup", "OutForDelivery", "Delivered")
        else listOf("Pending", "Accepted", "Preparing", "ReadyForPickup", "Completed")

    /** Sets the order's Status and appends the move to its StatusHistory. */
    private fun moveOrder(order: ObjectNode, to: String, by: String?, skipped: List<String> = emptyList(), undo: Boolean = false) {
        val from = order.path("Status").asText("Pending")
        val history = (order.get("StatusHistory") as? com.fasterxml.jackson.databind.node.ArrayNode) ?: order.putArray("StatusHistory")
        val entry = history.addObject().put("From", from).put("To", to).put("At", OffsetDateTime.now().toString()).put("IsUndo", undo)
        by?.let { entry.put("By", it) }
        entry.putArray("Skipped").also { arr -> skipped.forEach { arr.add(it) } }
        order.put("Status", to)
    }

    private fun orderRiders(call: Call): Reply {
        val page = mapper.createObjectNode()
        page.putArray("value").addAll(storeRows(call, "Rider").filter { !it.path("IsDiscontinued").asBoolean(false) })
        return json(200, page)
    }

    private fun queueStep(call: Call): Reply {
        val order = orderRow(call.groups[0]) ?: return json(404, message("No order request ${call.groups[0]}."))
        val body = readJson(call)
        val status = order.path("Status").asText("Pending")
        fun needs(vararg from: String, to: String, by: String? = null): Reply {
            if (status !in from) return refusedStep("WrongStatus", "The order is $status; it cannot move to $to.")
            moveOrder(order, to, by)
            return noContent()
        }
        return when (call.groups[1]) {
            "reject" -> {
                if (status != "Pending") return refusedStep("NotPending", "Only a new order can be rejected; this one is $status.")
                body.path("ReasonCode").takeIf { it.isTextual }?.let { order.put("RejectReasonCode", it.asText()) }
                order.put("ResolutionReason", body.path("Reason").asText(""))
                moveOrder(order, "Rejected", null)
                noContent()
            }
            "preparing" -> needs("Accepted", to = "Preparing")
            "deliver" -> needs("OutForDelivery", to = "Delivered")
            "paid-collected" -> {
                if (isDeliveryOrder(order) || status !in setOf("ReadyForPickup", "Preparing", "Accepted")) {
                    return refusedStep("NotCollectable", "The order is $status; there is nothing to collect.")
                }
                order.put("PaymentStatus", "Verified")
                order.put("PaymentVerifiedAt", OffsetDateTime.now().toString())
                order.put("PaymentVerifiedBy", body.path("StaffName").asText(""))
                moveOrder(order, "Completed", body.path("StaffName").asText(null))
                noContent()
            }
            "assign-rider" -> {
                if (status in setOf("Pending", "Rejected", "Cancelled", "Completed", "Delivered")) {
                    return refusedStep("WrongStatus", "The order is $status; no rider can take it.")
                }
                order.put("DriverId", body.path("RiderId").asText(""))
                order.put("DriverName", body.path("RiderName").asText(""))
                order.put("DriverPhone", body.path("RiderPhone").asText(""))
                order.put("DeliveryProvider", body.path("Provider").asText(""))
                noContent()
            }
            "advance" -> {
                val steps = timeline(order)
                val to = body.path("To").asText("")
                val cur = steps.indexOf(status)
                val target = steps.indexOf(to)
                if (status == "Pending" || cur < 0 || target <= cur) {
                    return refusedStep("WrongStatus", "The order cannot go from $status to $to.")
                }
                moveOrder(order, to, null, steps.subList(cur + 1, target))
                noContent()
            }
            "undo" -> {
                val history = order.path("StatusHistory").filter { it.isObject }
                // Each undo entry takes back the latest move still standing.
                val standing = ArrayList<JsonNode>()
                history.forEach { if (it.path("IsUndo").asBoolean(false)) standing.removeLastOrNull() else standing.add(it) }
                val last = standing.lastOrNull()?.takeIf { it.path("To").asText() == status }
                    ?: return refusedStep("NothingToUndo", "The order has no step to undo.")
                val at = runCatching { OffsetDateTime.parse(last.path("At").asText()) }.getOrNull()
                if (status == "Completed" || at == null || at.plusMinutes(15).isBefore(OffsetDateTime.now())) {
                    return refusedStep("UndoExpired", "The last step can no longer be undone.")
                }
                moveOrder(order, last.path("From").asText(), null, undo = true)
                noContent()
            }
            else -> json(404, message("No step ${call.groups[1]} for an order request."))
        }
    }

    private fun attachPaymentProof(call: Call): Reply {
        val order = orderRow(call.groups[0]) ?: return json(404, message("No order request ${call.groups[0]}."))
        if (call.body.isEmpty()) return json(400, message("The slip image is empty."))
        val id = order.path("OrderRequestId").asText()
        paymentProofs[id.lowercase()] = (call.headers["content-type"] ?: "application/octet-stream") to call.body
        order.put("PaymentProofStoreId", id)
        order.put("PaymentStatus", "AwaitingConfirmation")
        call.query["staff"]?.let { order.put("PaymentProofBy", it) }
        return noContent()
    }

    private fun paymentProof(call: Call): Reply {
        val (type, bytes) = paymentProofs[call.groups[0].lowercase()] ?: return json(404, message("No payment slip for ${call.groups[0]}."))
        return Reply(200, type, bytes)
    }

    private val fnbPauseMinutes = 30L

    private fun fnbShop(call: Call): LiteShop =
        call.query["storeId"]?.takeIf { it.isNotBlank() }?.let { liteShopOf(it.lowercase()) } ?: liteShop(call)

    private fun fnbAppOrderView(shop: LiteShop): Reply {
        val paused = shop.pausedUntil?.isAfter(Instant.now()) == true
        return json(200, mapper.createObjectNode().put("StoreId", shop.storeId).put("Enabled", shop.listed).put("Listed", shop.listed)
            .put("PrepMinutes", shop.prepMinutes).put("Pickup", shop.pickup)
            .put("Delivery", shop.delivery.path("DeliveryEnabled").asBoolean(false)).put("MaxKm", shop.delivery.path("MaxKm").asInt(3))
            .put("Products", menuItems(shop).count { it.path("Online").asBoolean() }).put("HasQr", shop.qrText != null)
            .put("SelfDelivery", shop.payments.path("SelfDelivery").asBoolean())
            .put("TakingOrders", shop.listed && !paused).put("PausedUntil", shop.pausedUntil?.takeIf { paused }?.toString())
            .put("PauseMinutes", fnbPauseMinutes))
    }

    private fun fnbAppOrderSettings(call: Call): Reply = fnbAppOrderView(fnbShop(call))

    private fun fnbAppOrderSwitch(call: Call): Reply {
        val shop = fnbShop(call)
        shop.pausedUntil = if (call.groups[0] == "pause") Instant.now().plusSeconds(60 * fnbPauseMinutes) else null
        return fnbAppOrderView(shop)
    }

    // ---- the menu of the food-and-drink counters ---------------------------------------------
    //   GET  /api/lite/online-shop/menu/{id}         -> {ProductId, Name, Selling, Category, Online,
    //           Choices[{Name, Kind One|Many, Required, Options[{Name, Price}]}]}
    //   PUT  /api/lite/online-shop/menu/{id}/choices {Choices[...]} -> 204; each group becomes an
    //           add-on group of the product (MaxChoices 1 for One, MinChoices 1 when Required) and
    //           each option an AddOn row priced at its Price, so the product's next read (and the
    //           next setup database) carries them
    //   GET  /api/add-ons/{id}                        -> AddOn
    //   GET  /api/lite/choice-groups                  -> {Groups[] (the shop's shared choice groups),
    //           Products[{ProductId, Name, Category}] of the sellable catalog}
    //   GET  /api/lite/credit                         -> {Left, Currency, ScanPrice, TopUpPresets, TopUpMinimum}
    //   POST /api/lite/menu/read, /api/lite/items/read multipart photo|file -> {Items[{Name, Price,
    //           Category}], Credit{Left, Currency, LastCharge}}: each "name, price[, category]" text
    //           line of the upload is a dish; each read costs ScanPrice; 402 {Left, Currency,
    //           ScanPrice} once the credit is used up

    /** The shop's menu-reading credit and what one read costs. */
    var menuCreditLeft: BigDecimal = BigDecimal("5.00")
    private val menuScanPrice = BigDecimal("1.00")

    private fun dishChoicesRow(id: String): ObjectNode? =
        state.table("DishChoices").firstOrNull { sameId(it.path("ProductId"), id) }

    private fun dishMenuItem(call: Call): Reply {
        val product = productRow(call.groups[0]) ?: return json(404, message("No dish ${call.groups[0]}."))
        val item = mapper.createObjectNode()
        for (field in listOf("ProductId", "Name", "Selling", "Category")) product.get(field)?.let { item.set<JsonNode>(field, it) }
        item.put("Online", call.groups[0].lowercase() !in liteShop(call).offline)
        item.set<JsonNode>("Choices", dishChoicesRow(call.groups[0])?.get("Choices") ?: mapper.createArrayNode())
        return json(200, withDailyCount(liteShop(call), item))
    }

    private fun dishChoices(call: Call): Reply {
        val product = productRow(call.groups[0]) ?: return json(404, message("No dish ${call.groups[0]}."))
        val choices = readJson(call).path("Choices").takeIf { it.isArray } ?: return json(400, message("Choices is expected."))
        val addOnRows = state.table("AddOn")
        val before = product.path("AddOns").toList()
        val links = mapper.createArrayNode()
        val groups = mapper.createArrayNode()
        choices.forEachIndexed { index, group ->
            val name = group.path("Name").asText("")
            val options = group.path("Options").toList()
            groups.addObject().put("Name", name)
                .put("MinChoices", if (group.path("Required").asBoolean(false)) 1 else 0)
                .put("MaxChoices", if (group.path("Kind").asText("") == "One") 1 else options.size)
                .put("SortOrder", index + 1)
            for (option in options) {
                val optionName = option.path("Name").asText("")
                // An option kept from the last save keeps its add-on (and its id).
                val kept = before.map { it.path("AddOnId").asText("") }.mapNotNull { id -> addOnRows.firstOrNull { sameId(it.path("AddOnId"), id) } }
                    .firstOrNull { it.path("Name").asText("") == optionName && before.any { l -> sameId(l.path("AddOnId"), it.path("AddOnId").asText()) && l.path("Group").asText("") == name } }
                val row = kept ?: mapper.createObjectNode().put("AddOnId", UUID.randomUUID().toString()).also { addOnRows += it }
                row.put("Name", optionName)
                    .put("Code", (product.path("Code").asText("") + "-" + optionName).uppercase().replace(Regex("[^A-Z0-9]+"), "-"))
                    .set<JsonNode>("Selling", option.path("Price").takeIf { it.isNumber } ?: mapper.valueToTree(BigDecimal.ZERO))
                links.addObject().put("AddOnId", row.path("AddOnId").asText()).put("Group", name)
            }
        }
        // The shared groups the dish is in stay beside its own choices.
        product.path("AddOnGroups").filter { it.hasNonNull("SharedGroupId") }.forEach { shared ->
            groups.add(shared)
            links.addAll(before.filter { it.path("Group").asText() == shared.path("Name").asText() })
        }
        product.set<JsonNode>("AddOns", links)
        product.set<JsonNode>("AddOnGroups", groups)
        val stored = dishChoicesRow(call.groups[0])
            ?: mapper.createObjectNode().put("ProductId", call.groups[0]).also { state.table("DishChoices") += it }
        stored.set<JsonNode>("Choices", choices)
        return noContent()
    }

    private fun dishAddOn(call: Call): Reply =
        state.table("AddOn").firstOrNull { sameId(it.path("AddOnId"), call.groups[0]) }?.let { json(200, it) }
            ?: json(404, message("No add-on ${call.groups[0]}."))

    private fun sharedChoiceGroups(call: Call): Reply {
        val page = mapper.createObjectNode()
        page.putArray("Groups").addAll(choiceGroups)
        val products = page.putArray("Products")
        state.table("Product").filter { !it.path("IsDiscontinued").asBoolean(false) }.forEach { p ->
            products.addObject().put("ProductId", p.path("ProductId").asText()).put("Name", p.path("Name").asText())
                .put("Category", p.path("Category").asText(""))
        }
        return json(200, page)
    }

    private fun creditNode(): ObjectNode = mapper.createObjectNode().put("Left", menuCreditLeft).put("Currency", "MYR")

    private fun menuCredit(call: Call): Reply {
        val offer = creditNode().put("ScanPrice", menuScanPrice).put("TopUpMinimum", BigDecimal("10.00"))
        offer.putArray("TopUpPresets").add(BigDecimal("10.00")).add(BigDecimal("30.00")).add(BigDecimal("50.00"))
        return json(200, offer)
    }

    private fun menuRead(call: Call): Reply {
        if (menuCreditLeft < menuScanPrice) return json(402, creditNode().put("ScanPrice", menuScanPrice))
        menuCreditLeft -= menuScanPrice
        val result = readUpload(call)
        result.set<JsonNode>("Credit", creditNode().put("LastCharge", menuScanPrice))
        return json(200, result)
    }

    /** {Items[{Name, Price, Category}]}: each "name, price[, category]" text line of the upload. */
    private fun readUpload(call: Call): ObjectNode {
        // The uploaded part's text, between its headers and the closing boundary.
        val text = String(call.body, Charsets.UTF_8)
        val content = text.substringAfter("\r\n\r\n", "").substringBeforeLast("\r\n--")
        val result = mapper.createObjectNode()
        val items = result.putArray("Items")
        for (line in content.lines()) {
            val cells = line.split(',', ';', '\t').map { it.trim() }
            val price = cells.getOrNull(1)?.removePrefix("RM")?.trim()?.toBigDecimalOrNull() ?: continue
            if (cells[0].isBlank()) continue
            items.addObject().put("Name", cells[0]).put("Price", price).apply { cells.getOrNull(2)?.takeIf { it.isNotBlank() }?.let { put("Category", it) } }
        }
        return result
    }

    // ---- the Menu tab's editor: dish photo, daily count, category rename, shared choice groups --

    /** Pictures the counters uploaded (content type and bytes), by the image-store id they got. */
    private val menuPictures = LinkedHashMap<String, Pair<String, ByteArray>>()

    /** The dishes' daily counts, by store id and lowercase product id ("store/product"). */
    private val dailyCounts = LinkedHashMap<String, Int>()

    /** The shop's shared choice groups {GroupId, Name, Kind, Min, Max, FromMenu, Options, ProductIds}. */
    private val choiceGroups = ArrayList<ObjectNode>()

    private fun dishPhoto(call: Call): Reply {
        val product = productRow(call.groups[0]) ?: return json(404, message("No dish ${call.groups[0]}."))
        val boundary = call.headers["content-type"].orEmpty().substringAfter("boundary=", "").trim('"')
        val part = String(call.body, Charsets.ISO_8859_1).split("--$boundary")
            .firstOrNull { it.substringBefore("\r\n\r\n", "").contains("name=\"photo\"") }
            ?: return json(400, message("A photo is required.").put("Reason", "Photo"))
        val bytes = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        if (bytes.isEmpty()) return json(400, message("A photo is required.").put("Reason", "Photo"))
        val type = Regex("(?i)content-type:\\s*([^\\r\\n]+)").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1) ?: "image/jpeg"
        val id = UUID.randomUUID().toString()
        menuPictures[id] = type.trim() to bytes
        product.put("ImageStoreId", id)
        return noContent()
    }

    private fun storedPicture(call: Call): Reply =
        menuPictures[call.groups[0]]?.let { (type, bytes) -> Reply(200, type, bytes) }
            ?: json(404, message("No picture ${call.groups[0]}."))

    private fun dishDailyCount(call: Call): Reply {
        val shop = liteShop(call)
        val id = URLDecoder.decode(call.groups[0], "UTF-8").lowercase()
        if (menuItems(shop).none { sameId(it.path("ProductId"), id) }) return json(404, message("No dish $id."))
        val count = readJson(call).path("Count")
        when {
            count.isNull -> dailyCounts.remove("${shop.storeId}/$id")
            count.isIntegralNumber && count.asInt() >= 0 -> dailyCounts["${shop.storeId}/$id"] = count.asInt()
            else -> return json(400, message("The daily count is a whole number from 0.").put("Reason", "DailyCount"))
        }
        return noContent()
    }

    /** [item] (a dish's menu row) with its daily count and what is left of it today, when it has one. */
    private fun withDailyCount(shop: LiteShop, item: ObjectNode): ObjectNode {
        val count = dailyCounts["${shop.storeId}/${item.path("ProductId").asText().lowercase()}"] ?: return item
        val today = LocalDate.now(shopZone(shop)).atStartOfDay(shopZone(shop)).toInstant().toString()
        val left = (BigDecimal(count) - soldSince(item.path("ProductId").asText(), today)).max(BigDecimal.ZERO)
        return item.put("DailyCount", count).put("LeftToday", left.toInt())
    }

    private fun renameMenuCategory(call: Call): Reply {
        val body = readJson(call)
        val from = body.path("From").asText("")
        val to = body.path("To").asText("").trim()
        if (to.isEmpty() || to.length > 255 || to.any(Char::isISOControl)) {
            return json(400, message("A category name is 1 to 255 characters on one line.").put("Reason", "CategoryName"))
        }
        val categories = state.table("Category")
        val row = categories.firstOrNull { it.path("Name").asText("") == from }
        val products = state.table("Product").filter { it.path("Category").asText("") == from }
        if (row == null && products.isEmpty()) return json(404, message("No category $from."))
        if (from == to) return noContent()
        products.forEach { it.put("Category", to) }
        // Renamed onto a category that exists, the two are one: its products join that one.
        if (row != null && categories.any { it !== row && it.path("Name").asText("") == to }) categories.remove(row)
        else row?.put("Name", to)
        return noContent()
    }

    private fun choiceGroupOf(call: Call): ObjectNode? =
        choiceGroups.firstOrNull { sameId(it.path("GroupId"), URLDecoder.decode(call.groups[0], "UTF-8")) }

    /** Why [body] can't be stored as group [key] (null for a new one), or null when it can. */
    private fun choiceGroupRefusal(body: JsonNode, key: String?): Reply? {
        val name = body.path("Name").asText("").trim()
        if (name.isEmpty() || body.path("Options").none { it.path("Name").asText("").isNotBlank() }) {
            return json(400, message("A group needs a name and an option.").put("Reason", "ChoiceGroup"))
        }
        if (choiceGroups.any { it.path("GroupId").asText() != key && it.path("Name").asText("").trim().equals(name, ignoreCase = true) }) {
            return json(409, message("Another group is named $name.").put("Reason", "SharedGroupName"))
        }
        return null
    }

    private fun writeChoiceGroup(group: ObjectNode, body: JsonNode): ObjectNode {
        group.put("Name", body.path("Name").asText("").trim())
            .put("Kind", if (body.path("Kind").asText("").equals("Many", ignoreCase = true)) "Many" else "One")
            .put("Min", body.path("Min").asInt(0)).put("Max", body.path("Max").asInt(1))
            .put("FromMenu", body.path("FromMenu").asBoolean(false))
        group.putArray("Options").addAll(body.path("Options").filter { it.path("Name").asText("").isNotBlank() })
        return group
    }

    private fun setProductIds(group: ObjectNode, ids: JsonNode) {
        group.putArray("ProductIds").addAll(ids.map { it.asText().lowercase() }.filter { productRow(it) != null }.distinct().map { mapper.nodeFactory.textNode(it) })
    }

    /**
     * Puts group [key] on the products it lists, as an add-on group with an AddOn a option, and
     * takes it off the others ([group] null: off every product).
     */
    private fun placeChoiceGroup(key: String, group: ObjectNode?) {
        val members = group?.path("ProductIds")?.map { it.asText() }.orEmpty()
        for (product in state.table("Product")) {
            val groups = product.path("AddOnGroups").filter { !sameId(it.path("SharedGroupId"), key) }
            val was = product.path("AddOnGroups").firstOrNull { sameId(it.path("SharedGroupId"), key) }
            val member = members.any { sameId(product.path("ProductId"), it) }
            if (was == null && !member) continue
            val links = product.path("AddOns").filter { it.path("Group").asText() != was?.path("Name")?.asText() }
            product.putArray("AddOnGroups").addAll(groups)
            product.putArray("AddOns").addAll(links)
            if (group == null || !member) continue
            val name = group.path("Name").asText()
            (product.path("AddOnGroups") as ArrayNode).addObject().put("Name", name)
                .put("MinChoices", group.path("Min").asInt()).put("MaxChoices", group.path("Max").asInt())
                .put("SortOrder", was?.path("SortOrder")?.asInt() ?: ((groups.maxOfOrNull { it.path("SortOrder").asInt() } ?: 0) + 1))
                .put("SharedGroupId", key)
            for (option in group.path("Options")) {
                val optionName = option.path("Name").asText().trim()
                val addOnId = UUID.nameUUIDFromBytes("$key/$optionName".toByteArray()).toString()
                val row = state.table("AddOn").firstOrNull { sameId(it.path("AddOnId"), addOnId) }
                    ?: mapper.createObjectNode().put("AddOnId", addOnId).also { state.table("AddOn") += it }
                row.put("Name", optionName).put("Code", "$name-$optionName".uppercase().replace(Regex("[^A-Z0-9]+"), "-"))
                    .set<JsonNode>("Selling", option.path("Price").takeIf { it.isNumber && !option.path("Included").asBoolean() } ?: mapper.valueToTree(BigDecimal.ZERO))
                (product.path("AddOns") as ArrayNode).addObject().put("AddOnId", addOnId).put("Group", name)
            }
        }
    }

    private fun createChoiceGroup(call: Call): Reply {
        val body = readJson(call)
        choiceGroupRefusal(body, null)?.let { return it }
        val group = writeChoiceGroup(mapper.createObjectNode().put("GroupId", UUID.randomUUID().toString()), body)
        setProductIds(group, body.path("ProductIds"))
        choiceGroups += group
        placeChoiceGroup(group.path("GroupId").asText(), group)
        return json(201, group)
    }

    private fun updateChoiceGroup(call: Call): Reply {
        val group = choiceGroupOf(call) ?: return json(404, message("No choice group ${call.groups[0]}."))
        val body = readJson(call)
        choiceGroupRefusal(body, group.path("GroupId").asText())?.let { return it }
        writeChoiceGroup(group, body)
        placeChoiceGroup(group.path("GroupId").asText(), group)
        return json(200, group)
    }

    private fun setChoiceGroupProducts(call: Call): Reply {
        val group = choiceGroupOf(call) ?: return json(404, message("No choice group ${call.groups[0]}."))
        setProductIds(group, readJson(call).path("ProductIds"))
        placeChoiceGroup(group.path("GroupId").asText(), group)
        return json(200, group)
    }

    private fun deleteChoiceGroup(call: Call): Reply {
        val group = choiceGroupOf(call) ?: return json(404, message("No choice group ${call.groups[0]}."))
        choiceGroups -= group
        placeChoiceGroup(group.path("GroupId").asText(), null)
        return noContent()
    }

    // ---- first screens: the Lite sign-up's sign-in codes -------------------------------------
    //   GET  /api/public/lite-signup/config          -> {OtpChannels}
    //   POST /api/public/lite-signup/auth/otp/start  {Phone|Email, Channel, Country, Language} ->
    //           {ChallengeId, ResendAfterSec}; the code "sent" is kept in sentCodes
    //   POST /api/public/lite-signup/auth/otp/verify {ChallengeId, Code} -> {SignUpProof,
    //           Phone|Email, ExistingShops[]}; 400 {Reason: CodeWrong | CodeExpired}

    /** A sign-in code sent by the sign-up (a text message or e-mail): where it went and the code. */
    class SentCode(val to: String, val channel: String, val code: String)

    /** Sign-in codes sent, by challenge id, as the message gateway would deliver them. */
    val sentCodes = LinkedHashMap<String, SentCode>()

    private val codeRandom = java.security.SecureRandom()

    private fun signUpConfig(call: Call): Reply =
        json(200, mapper.createObjectNode().also { it.putArray("OtpChannels").add("Sms").add("Email") })

    private fun startSignUpCode(call: Call): Reply {
        val body = readJson(call)
        val to = body.path("Phone").asText("").ifBlank { body.path("Email").asText("") }
        if (to.isBlank()) return json(400, message("A phone number or e-mail address is required.").put("Reason", "Phone"))
        val challengeId = UUID.randomUUID().toString()
        sentCodes[challengeId] = SentCode(to, body.path("Channel").asText("Sms"), "%06d".format(codeRandom.nextInt(1_000_000)))
        return json(200, mapper.createObjectNode().put("ChallengeId", challengeId).put("ResendAfterSec", 60))
    }

    private fun verifySignUpCode(call: Call): Reply {
        val body = readJson(call)
        val sent = sentCodes[body.path("ChallengeId").asText("")]
            ?: return json(400, message("This code has expired.").put("Reason", "CodeExpired"))
        if (sent.code != body.path("Code").asText("")) return json(400, message("Wrong code.").put("Reason", "CodeWrong"))
        val proof = mapper.createObjectNode().put("SignUpProof", "proof-${UUID.randomUUID()}")
        proof.put(if (sent.channel == "Email") "Email" else "Phone", sent.to)
        proof.putArray("ExistingShops")
        signUpProofs += proof.path("SignUpProof").asText()
        return json(200, proof)
    }

    // ---- payment QR from a photo, the sign-up's menu reading, dish photos, top-up links ----
    //   see the endpoint list at the top: payments/qr-check/photo, lite-signup shops/qr-check/photo,
    //   shops/menu/read, shops/items/read, shops/menu/{productId}/photo, shops/credit/top-up-link and
    //   /api/lite/credit/top-up-link

    /** What one read costs the sign-up's shop. */
    private val signUpScanPrice = BigDecimal("0.50")

    /** The reading credit left to each sign-up's shop, by sign-up token (its welcome credit at first). */
    private val signUpCredit = HashMap<String, BigDecimal>()

    /** The dish pictures the sign-ups sent, by product id. */
    val dishPhotos = LinkedHashMap<String, ByteArray>()

    /** Top-up links handed out {Id, For, Amount, Currency, Status}: the billing service leaves them unpaid. */
    val topUps = ArrayList<ObjectNode>()

    private fun signUpCurrency(shop: LiteShop): String = if (shop.country == "TH") "THB" else "MYR"

    private fun signUpCreditLeft(su: LiteSignUp, shop: LiteShop): BigDecimal =
        signUpCredit.getOrPut(su.token) { if (shop.country == "TH") BigDecimal("10.00") else BigDecimal("1.00") }

    private fun signUpCreditNode(su: LiteSignUp, shop: LiteShop): ObjectNode =
        mapper.createObjectNode().put("Left", signUpCreditLeft(su, shop)).put("Currency", signUpCurrency(shop))

    /** The text of the QR code in [image]; null when it shows none. */
    private fun qrInPicture(image: java.awt.image.BufferedImage): String? {
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        val bitmap = com.google.zxing.BinaryBitmap(com.google.zxing.common.HybridBinarizer(com.google.zxing.RGBLuminanceSource(image.width, image.height, pixels)))
        return runCatching { com.google.zxing.qrcode.QRCodeReader().decode(bitmap, mapOf(com.google.zxing.DecodeHintType.TRY_HARDER to true)).text }.getOrNull()
    }

    private fun picture(bytes: ByteArray): java.awt.image.BufferedImage? =
        runCatching { javax.imageio.ImageIO.read(java.io.ByteArrayInputStream(bytes)) }.getOrNull()

    /** A picture's payment QR checked as POST .../qr-check checks its text. */
    private fun qrPhotoCheck(bytes: ByteArray, country: String): Reply {
        val image = picture(bytes) ?: return json(400, message("That is no picture.").put("Reason", "NotAnImage"))
        val text = qrInPicture(image) ?: return json(400, message("No QR code in the picture.").put("Reason", "QrNotFound"))
        return qrCheck(text, country)
    }

    private fun paymentsQrPhoto(call: Call): Reply = qrPhotoCheck(call.body, liteShop(call).country)

    /** The bytes of a multipart upload's part, between its headers and the closing boundary. */
    private fun partBytes(call: Call): ByteArray {
        val text = String(call.body, Charsets.ISO_8859_1)
        val start = text.indexOf("\r\n\r\n").takeIf { it >= 0 }?.plus(4) ?: return ByteArray(0)
        return call.body.copyOfRange(start, text.lastIndexOf("\r\n--").takeIf { it >= start } ?: call.body.size)
    }

    private fun signUpRead(call: Call): Reply {
        val su = signUp(call) ?: return json(401, message("Sign-up token required."))
        val shop = liteShopOf(su.storeId.toString())
        if (call.groups[0] == "qr-check/photo") return qrPhotoCheck(call.body, shop.country)
        if (call.groups[0] == "credit/top-up-link") return topUpLink(call, "sign-up ${su.accountNo}", readJson(call).path("Amount").decimalValue(), signUpCurrency(shop))
        val left = signUpCreditLeft(su, shop)
        if (left < signUpScanPrice) return json(402, signUpCreditNode(su, shop).put("ScanPrice", signUpScanPrice))
        signUpCredit[su.token] = left - signUpScanPrice
        val result = readUpload(call)
        result.set<JsonNode>("Credit", signUpCreditNode(su, shop).put("LastCharge", signUpScanPrice))
        return json(200, result)
    }

    private fun signUpDishPhoto(call: Call): Reply {
        val su = signUp(call) ?: return json(401, message("Sign-up token required."))
        val id = URLDecoder.decode(call.groups[0], "UTF-8")
        val product = state.table("Product").firstOrNull { sameId(it.path("ProductId"), id) && sameId(it.path("StoreId"), su.storeId) }
            ?: return json(404, message("No dish $id in this shop."))
        val bytes = partBytes(call)
        if (picture(bytes) == null) return json(400, message("That is no picture.").put("Reason", "NotAnImage"))
        dishPhotos[id.lowercase()] = bytes
        product.put("ImageUrl", "/pictures/${su.storeId}/dish-${id.lowercase()}.jpg")
        return json(200, mapper.createObjectNode().put("ImageUrl", product.path("ImageUrl").asText()))
    }

    private fun menuTopUpLink(call: Call): Reply {
        val body = readJson(call)
        val pin = body.path("Pin").asText("")
        if (pin.isBlank()) return json(400, message("The owner's PIN is required.").put("Reason", "Pin"))
        val owner = ownerByPin(call, pin) ?: return json(401, message("Wrong PIN.").put("Reason", "WrongPin"))
        val amount = body.path("Amount").decimalValue()
        val minimum = BigDecimal("10.00")
        if (amount < minimum) return json(400, message("Below the minimum top-up.").put("Reason", "Amount").put("TopUpMinimum", minimum))
        return topUpLink(call, "store ${state.storeIdOf(call.deviceId)} by ${owner.path("Name").asText()}", amount, "MYR")
    }

    /** A payment link of the billing service for [amount]; the payment stays unpaid, so no credit comes of it. */
    private fun topUpLink(call: Call, forWhom: String, amount: BigDecimal, currency: String): Reply {
        if (amount.signum() <= 0) return json(400, message("The amount must be above zero.").put("Reason", "Amount"))
        val id = UUID.randomUUID().toString()
        topUps += mapper.createObjectNode().put("Id", id).put("For", forWhom).put("Amount", amount).put("Currency", currency).put("Status", "Unpaid")
        return json(200, mapper.createObjectNode().put("Url", "${call.baseUrl}/pay/top-up/$id"))
    }

    private fun topUpDump(): String = buildString {
        for ((token, left) in signUpCredit) appendLine("sign-up ${liteSignUps[token]?.accountNo} reading credit $left")
        for (t in topUps) appendLine("top-up link ${t.path("Id").asText()} for ${t.path("For").asText()}: ${t.path("Amount").asText()} ${t.path("Currency").asText()}, ${t.path("Status").asText()}")
        if (dishPhotos.isNotEmpty()) appendLine("dish photos: ${dishPhotos.map { (id, b) -> "$id (${b.size} bytes)" }}")
    }

    // ---- online shop, payments, delivery, Lite sign-up, refund approval (core/liteonline,
    // litesignup, refundapproval) ---------------------------------------------------------------
    //   GET  /api/lite/online-shop                  -> the store's shop {StoreId, Kind, Listed,
    //           TakingOrders, Status (Off | Paused | HoursUnknown | Closed | Open, from the pause,
    //           hours and closed days in the store's time zone), Hours, ClosedDays, Online, Total,
    //           SoldOutToday, Pickup, Delivery, MaxKm, PrepMinutes, HasQr, ShareUrl, ShopName, ...}
    //   PUT  /api/lite/online-shop/hours {Hours}, /closed-days {ClosedDays}, /name {Name},
    //           /details {...}; POST /online-shop/pause {Minutes | RestOfToday}, /resume -> shop
    //   GET  /api/lite/online-shop/menu?q&filter&page -> {Items[{ProductId, Name, Price, Group,
    //           Online, SoldOutToday}], Total, Online, SoldOutToday}: the store's catalog
    //   GET  /api/lite/online-shop/menu/{id}; PUT .../menu/{id} {Online}, .../menu/{id}/sold-out
    //           {SoldOut} -> the item; GET /api/lite/choice-groups -> {Groups: []}
    //   GET|PUT /api/lite/payments; POST payments/qr-check {PaymentQrText} -> the EMVCo payload
    //           read (checksum, scheme, merchant, account); PUT payments/qr; POST payments/riders
    //           {Phone}; DELETE payments/riders/{id} -> {StoreId, Country, Live, Qr, CashAtPickup,
    //           CashOnDelivery, CashOnDeliveryAllowed (a trusted rider), BankTransfer, Bank*,
    //           TrustedRiders, Payments, DeliveryPayments}; 400 {Reason} for a refused value
    //   GET|PUT /api/lite/delivery-pricing          -> {Country, MaxKm, Fee, Presets, Preview,
    //           RiderFloor, ShopPaysRider, Free, Busy, Zones, DeliveryEnabled, ...}: fees by the
    //           back office's tariff, the rider paid at least the floor
    //   GET|PUT /api/lite/shop-location             -> {Latitude, Longitude, AddressLine, City,
    //           State, Postcode, Country}; 400 {Reason: Pin} without a pin
    //   GET  /api/lite/storefront?storeId           -> {storeId, shopName, slug, url, appOrders, webMenu}
    //   GET|POST /api/lite/back-office-link         -> {Available}; {Pin, ReturnUrl} -> {Path} for
    //           a back-office employee's PIN, 401 {Reason: WrongPin}
    //   POST /api/lite/move-code {OwnerPin}         -> {Code, ExpiresAt}; 403 {Reason: OwnerPin}
    //   /api/public/lite-signup/: GET country?lat&lng, GET shops/type-suggestions, POST shops
    //           (a new store, counter, owner with the PIN chosen; Idempotency-Key repeats answer
    //           alike), GET shops/starter, POST shops/menu, POST shops/{logo|shop-photo|shopfront},
    //           POST shops/qr-check, GET shops/credit, POST shops/go-live (the shop listed),
    //           POST shops/finish -> {SetupCode, ProvisionUrl}: a setup code of the new counter
    //   POST /api/terminal-refund-requests          {RefundRequestId, ReceiptId, ..., Amount, Items}
    //           -> 201 the request, Pending (a resent id answers the stored one)
    //   GET  /api/terminal-refund-requests/by-receipt/{id} -> the latest request; 204 for a drained
    //           receipt without one, 404 for a receipt not drained (the device reads it as not synced)
    //   GET  /api/terminal-refund-requests/open     -> [requests not yet completed]
    //   POST /api/terminal-refund-requests/{id}/complete {ReturnedReceiptId} -> 200 Completed for
    //           an approved request (again for the same refund); 409 otherwise
    //   POST /api/terminal-refund-requests/{id}/approve|reject {Pin} -> 200 the request, Approved
    //           or Rejected by the back-office employee whose PIN it is (the back office's web
    //           screen); 401 {Reason: WrongPin}; 409 the request once it is no longer pending

    /** The online side of one store: its shop, payments, delivery tariff and location. */
    class LiteShop(val storeId: String, var name: String, var country: String) {
        var listed = false
        var pausedUntil: Instant? = null
        var hours: ArrayNode = BackendState.MAPPER.createArrayNode()
        var closedDays: ArrayNode = BackendState.MAPPER.createArrayNode()
        var prepMinutes: Int? = 15
        var pickup = true
        var slug: String? = null
        val offline = HashSet<String>()
        val soldOut = HashSet<String>()
        var qrText: String? = null
        val payments: ObjectNode = BackendState.MAPPER.createObjectNode()
            .put("CashAtPickup", true).put("CashOnDelivery", false).put("SelfDelivery", false).put("BankTransfer", false)
        val riders = ArrayList<ObjectNode>()
        val delivery: ObjectNode = BackendState.MAPPER.createObjectNode().put("MaxKm", 3)
        var location: ObjectNode = BackendState.MAPPER.createObjectNode()
        var logoUrl: String? = null
    }

    /** A sign-up in progress or done, by the token its shop creation gave. */
    class LiteSignUp(val token: String, val key: String, val storeId: UUID, val deviceId: UUID, val accountNo: String) {
        var reply: ObjectNode? = null
        var setupCode: String? = null
    }

    val liteShops = LinkedHashMap<String, LiteShop>()
    val liteSignUps = LinkedHashMap<String, LiteSignUp>()
    private val signUpProofs = HashSet<String>()

    private val menuPage = 50
    private val maxRiders = 20

    /** Refund requests the devices sent, by lowercase id. */
    val refundRequests = LinkedHashMap<String, ObjectNode>()

    private fun liteShop(call: Call): LiteShop {
        val storeId = state.storeIdOf(call.deviceId).toString().lowercase()
        return liteShopOf(storeId)
    }

    private fun liteShopOf(storeId: String): LiteShop = liteShops.getOrPut(storeId) {
        val store = state.store(UUID.fromString(storeId))
        LiteShop(storeId, store?.path("Name")?.asText("").orEmpty(), store?.path("Address")?.path("Country")?.asText("MY") ?: "MY").also { shop ->
            // The seed's stores are listed online (their customers' orders come in as order
            // requests); a shop that signs up is listed when it goes live.
            shop.listed = store != null
            shop.slug = shop.name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').takeIf { store != null }
            // The usual hours every day, Sunday (0) to Saturday, until the shop sets its own.
            for (day in 0..6) shop.hours.addObject().put("Day", day).putArray("Ranges").addObject().put("Opens", "08:00").put("Closes", "22:00")
            val address = store?.path("Address")
            shop.location = mapper.createObjectNode().put("AddressLine", address?.path("Street")?.asText("").orEmpty())
                .put("City", address?.path("City")?.asText("").orEmpty()).put("State", address?.path("State")?.asText("").orEmpty())
                .put("Postcode", address?.path("Postcode")?.asText("").orEmpty()).put("Country", shop.country)
        }
    }

    /** The store's catalog as the online menu lists it. */
    private fun menuItems(shop: LiteShop): List<ObjectNode> =
        state.table("Product").filter { p ->
            val owner = p.path("StoreId").asText("")
            (owner.isBlank() || owner.equals(shop.storeId, ignoreCase = true)) && !p.path("IsDiscontinued").asBoolean()
        }.map { p ->
            val id = p.path("ProductId").asText().lowercase()
            withDailyCount(shop, mapper.createObjectNode().put("ProductId", p.path("ProductId").asText()).put("Name", p.path("Name").asText())
                .put("Price", p.path("Selling").decimalValue()).put("Group", p.path("Category").asText(""))
                .put("Online", id !in shop.offline).put("SoldOutToday", id in shop.soldOut))
        }

    private fun shopZone(shop: LiteShop): ZoneId = storeZone(shop.storeId) ?: ZoneId.of("Asia/Kuala_Lumpur")

    private fun shopStatus(shop: LiteShop): String {
        if (!shop.listed) return "Off"
        val now = Instant.now()
        if (shop.pausedUntil?.isAfter(now) == true) return "Paused"
        if (shop.hours.isEmpty) return "HoursUnknown"
        val local = now.atZone(shopZone(shop))
        if (shop.closedDays.any { it.path("Date").asText() == local.toLocalDate().toString() }) return "Closed"
        val minute = local.hour * 60 + local.minute
        val today = shop.hours.firstOrNull { it.path("Day").asInt() == local.dayOfWeek.value % 7 } ?: return "Closed"
        val open = today.path("Ranges").any { r ->
            val (o, c) = listOf(r.path("Opens").asText(), r.path("Closes").asText()).map { t -> t.substringBefore(':').toInt() * 60 + t.substringAfter(':').toInt() }
            if (c > o) minute in o until c else minute >= o || minute < c
        }
        return if (open) "Open" else "Closed"
    }

    private fun shopJson(shop: LiteShop): ObjectNode {
        val items = menuItems(shop)
        val status = shopStatus(shop)
        return mapper.createObjectNode().put("StoreId", shop.storeId).put("Kind", "Fnb").put("Listed", shop.listed)
            .put("TakingOrders", status == "Open").put("Status", status)
            .put("PausedUntil", shop.pausedUntil?.toString())
            .also { it.set<JsonNode>("Hours", shop.hours.deepCopy()); it.set<JsonNode>("ClosedDays", shop.closedDays.deepCopy()) }
            .put("Online", items.count { it.path("Online").asBoolean() }).put("Total", items.size)
            .put("SoldOutToday", items.count { it.path("SoldOutToday").asBoolean() })
            .put("Pickup", shop.pickup).put("Delivery", shop.delivery.path("DeliveryEnabled").asBoolean(false))
            .put("MaxKm", shop.delivery.path("MaxKm").asInt(3)).put("PrepMinutes", shop.prepMinutes)
            .put("HasQr", shop.qrText != null).put("ShareUrl", shop.slug?.let { "https://shop.example/$it" })
            .put("Currency", if (shop.country == "TH") "THB" else "MYR").put("ShopName", shop.name)
            .put("OrganizationName", state.organization.path("organizationName").asText()).put("LogoUrl", shop.logoUrl)
            .also { pagesJson(shop, it) }
    }

    private fun onlineShop(call: Call): Reply = json(200, shopJson(liteShop(call)))

    private fun onlineShopChange(call: Call): Reply {
        val shop = liteShop(call)
        val body = readJson(call)
        when (call.groups[0]) {
            "hours" -> shop.hours = (body.path("Hours") as? ArrayNode ?: return json(400, message("Hours are required.").put("Reason", "Hours"))).deepCopy()
            "closed-days" -> shop.closedDays = (body.path("ClosedDays") as? ArrayNode)?.deepCopy() ?: mapper.createArrayNode()
            "name" -> shop.name = body.path("Name").asText("").trim().ifBlank { return json(400, message("Name is required.").put("Reason", "Name")) }
            "pause" -> shop.pausedUntil = if (body.path("RestOfToday").asBoolean()) {
                Instant.now().atZone(shopZone(shop)).toLocalDate().plusDays(1).atStartOfDay(shopZone(shop)).toInstant()
            } else {
                val minutes = body.path("Minutes").asInt(0)
                if (minutes <= 0) return json(400, message("Minutes are required.").put("Reason", "Minutes"))
                Instant.now().plusSeconds(60L * minutes)
            }
            "resume" -> shop.pausedUntil = null
        }
        return json(200, shopJson(shop))
    }

    private fun onlineMenu(call: Call): Reply {
        val shop = liteShop(call)
        val q = call.query["q"].orEmpty().trim()
        val all = menuItems(shop)
        val shown = all.filter { q.isEmpty() || it.path("Name").asText().contains(q, ignoreCase = true) }.filter {
            when (call.query["filter"]) {
                "online" -> it.path("Online").asBoolean()
                "soldout" -> it.path("SoldOutToday").asBoolean()
                else -> true
            }
        }
        val page = (call.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val reply = mapper.createObjectNode().put("Total", all.size).put("Online", all.count { it.path("Online").asBoolean() })
            .put("SoldOutToday", all.count { it.path("SoldOutToday").asBoolean() })
        reply.putArray("Items").addAll(shown.drop((page - 1) * menuPage).take(menuPage))
        return json(200, reply)
    }

    private fun onlineMenuItem(call: Call): Reply {
        val shop = liteShop(call)
        val id = URLDecoder.decode(call.groups[0], "UTF-8").lowercase()
        if (menuItems(shop).none { it.path("ProductId").asText().equals(id, ignoreCase = true) }) return json(404, message("No dish $id."))
        if (call.method == "PUT") {
            val body = readJson(call)
            if (call.groups[1].isEmpty()) {
                if (body.path("Online").asBoolean(true)) shop.offline -= id else shop.offline += id
            } else {
                if (body.path("SoldOut").asBoolean()) shop.soldOut += id else shop.soldOut -= id
            }
        }
        return json(200, menuItems(shop).first { it.path("ProductId").asText().equals(id, ignoreCase = true) })
    }

    // -- payments

    private fun paymentsJson(shop: LiteShop): ObjectNode {
        val view = mapper.createObjectNode().put("StoreId", shop.storeId).put("Country", shop.country).put("Live", shop.listed)
        view.setAll<JsonNode>(shop.payments.deepCopy())
        view.put("CashOnDeliveryAllowed", shop.riders.isNotEmpty() || shop.payments.path("SelfDelivery").asBoolean())
        view.put("BankAccountMasked", shop.payments.path("BankAccountNumber").asText("").takeIf { it.length >= 4 }?.let { "****" + it.takeLast(4) })
        view.set<JsonNode>("Qr", shop.qrText?.let { qrRead(it, shop.country).put("HasQr", true).put("Read", true) }
            ?: mapper.createObjectNode().put("HasQr", false))
        view.putArray("TrustedRiders").addAll(shop.riders)
        view.put("MaxTrustedRiders", maxRiders)
        val methods = view.putArray("Payments")
        if (shop.qrText != null) methods.add("Qr")
        if (shop.payments.path("CashAtPickup").asBoolean()) methods.add("CashAtPickup")
        if (shop.payments.path("BankTransfer").asBoolean()) methods.add("BankTransfer")
        val onDelivery = view.putArray("DeliveryPayments")
        if (shop.qrText != null) onDelivery.add("Qr")
        if (shop.payments.path("CashOnDelivery").asBoolean() && view.path("CashOnDeliveryAllowed").asBoolean()) onDelivery.add("CashOnDelivery")
        return view
    }

    private fun payments(call: Call): Reply = json(200, paymentsJson(liteShop(call)))

    private fun savePayments(call: Call): Reply {
        val shop = liteShop(call)
        val body = bodyObject(call) ?: return json(400, message("A JSON object is required."))
        val account = body.path("BankAccountNumber").takeIf { it.isTextual }?.asText()?.filter(Char::isDigit)
        if (account != null && account.length !in 6..20) return json(400, message("Bank account number.").put("Reason", "BankAccountNumber"))
        val bankOn = body.path("BankTransfer").asBoolean(shop.payments.path("BankTransfer").asBoolean())
        if (bankOn && (account ?: shop.payments.path("BankAccountNumber").asText("")).isBlank()) {
            return json(400, message("A bank account is needed for bank transfers.").put("Reason", "BankAccountNumber"))
        }
        if (body.path("CashOnDelivery").asBoolean() && shop.riders.isEmpty() && !body.path("SelfDelivery").asBoolean(shop.payments.path("SelfDelivery").asBoolean())) {
            return json(400, message("Cash on delivery needs a trusted rider.").put("Reason", "NeedsRiders"))
        }
        for (key in listOf("CashAtPickup", "CashOnDelivery", "SelfDelivery", "BankTransfer", "BankName", "BankAccountName")) {
            body.get(key)?.let { shop.payments.set<JsonNode>(key, it) }
        }
        account?.let { shop.payments.put("BankAccountNumber", it) }
        return json(200, paymentsJson(shop))
    }

    /** Reads an EMVCo merchant-presented payload: checksum, scheme, merchant and account. */
    private fun qrRead(text: String, country: String): ObjectNode {
        val fields = tlv(text)
        val account = (26..51).mapNotNull { fields["%02d".format(it)] }.firstOrNull()?.let(::tlv)
        val guid = account?.get("00").orEmpty()
        val scheme = when {
            guid.startsWith("A000000615", ignoreCase = true) -> "DuitNow"
            guid.startsWith("A000000677", ignoreCase = true) -> "PromptPay"
            else -> null
        }
        val expected = if (country == "TH") "PromptPay" else "DuitNow"
        val id = account?.get("02") ?: account?.get("01")
        return mapper.createObjectNode().put("PaymentQrText", text).put("Scheme", scheme).put("ExpectedScheme", expected)
            .put("SchemeMatches", scheme == expected).put("MerchantName", fields["59"]).put("CountryCode", fields["58"])
            .put("MaskedAccountId", id?.let { "****" + it.takeLast(4) }).put("NameDiffers", false)
    }

    private fun tlv(text: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        var i = 0
        while (i + 4 <= text.length) {
            val len = text.substring(i + 2, i + 4).toIntOrNull() ?: break
            if (i + 4 + len > text.length) break
            out[text.substring(i, i + 2)] = text.substring(i + 4, i + 4 + len)
            i += 4 + len
        }
        return out
    }

    /** Whether [text] is a payment QR whose CRC-16/CCITT-FALSE (tag 63, last) matches. */
    private fun paymentQrValid(text: String): Boolean {
        if (!text.startsWith("000201") || text.length < 8 || text.substring(text.length - 8, text.length - 4) != "6304") return false
        var crc = 0xFFFF
        for (b in text.dropLast(4).toByteArray(Charsets.US_ASCII)) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
        }
        return "%04X".format(crc and 0xFFFF).equals(text.takeLast(4), ignoreCase = true)
    }

    private fun qrCheck(text: String, country: String): Reply =
        if (!paymentQrValid(text.trim())) json(400, message("Not a payment QR.").put("Reason", "NotPaymentQr"))
        else json(200, qrRead(text.trim(), country))

    private fun paymentsQrCheck(call: Call): Reply = qrCheck(readJson(call).path("PaymentQrText").asText(""), liteShop(call).country)

    private fun paymentsSaveQr(call: Call): Reply {
        val shop = liteShop(call)
        val text = readJson(call).path("PaymentQrText").asText("").trim()
        if (!paymentQrValid(text)) return json(400, message("Not a payment QR.").put("Reason", "NotPaymentQr"))
        shop.qrText = text
        return json(200, paymentsJson(shop))
    }

    private fun addRider(call: Call): Reply {
        val shop = liteShop(call)
        val digits = readJson(call).path("Phone").asText("").filter(Char::isDigit)
        if (digits.length !in 9..12) return json(400, message("Phone number.").put("Reason", "Phone"))
        if (shop.riders.size >= maxRiders) return json(400, message("Too many riders.").put("Reason", "TooManyRiders"))
        val phone = if (digits.startsWith("0")) "+60" + digits.drop(1) else "+$digits"
        if (shop.riders.none { it.path("Phone").asText() == phone }) {
            val known = state.table("Rider").firstOrNull { it.path("Phone").asText("").filter(Char::isDigit).endsWith(digits.trimStart('0')) }
            shop.riders += mapper.createObjectNode().put("RiderId", UUID.randomUUID().toString())
                .put("Name", known?.path("Name")?.asText("").orEmpty()).put("Phone", phone)
        }
        return json(200, paymentsJson(shop))
    }

    private fun removeRider(call: Call): Reply {
        val shop = liteShop(call)
        if (!shop.riders.removeIf { it.path("RiderId").asText() == URLDecoder.decode(call.groups[0], "UTF-8") }) {
            return json(404, message("No rider ${call.groups[0]}.").put("Reason", "RiderNotFound"))
        }
        return json(200, paymentsJson(shop))
    }

    // -- delivery

    /** The back office's tariff presets per country: base fee, km it covers, fee a km beyond. */
    private fun tariff(country: String): List<ObjectNode> =
        (if (country == "TH") listOf("Standard 30 3 10", "Cheaper 25 3 5", "Flat 30 10 0")
        else listOf("Standard 5 3 1", "Cheaper 4 3 0.5", "Flat 5 10 0")).map { row ->
            val (name, base, km, perKm) = row.split(' ')
            mapper.createObjectNode().put("Preset", name).put("BaseFee", BigDecimal(base)).put("BaseKm", km.toInt()).put("PerKmFee", BigDecimal(perKm))
        }

    private fun riderFloor(country: String) = BigDecimal(if (country == "TH") 25 else 4)

    private fun deliveryJson(shop: LiteShop): ObjectNode {
        val presets = tariff(shop.country)
        val fee = (shop.delivery.get("Fee") as? ObjectNode) ?: presets.first()
        val step = BigDecimal(if (shop.country == "TH") "1" else "0.05")
        val view = mapper.createObjectNode().put("Country", shop.country).put("Currency", if (shop.country == "TH") "THB" else "MYR")
            .put("State", shop.location.path("State").asText(null)).put("Mode", "Distance").put("MaxKmLimit", 10)
        view.setAll<JsonNode>(shop.delivery.deepCopy())
        view.set<JsonNode>("Fee", fee)
        view.putArray("Presets").addAll(presets)
        val preview = view.putArray("Preview")
        for (km in listOf(2, 5, 8)) {
            val raw = fee.path("BaseFee").decimalValue() + fee.path("PerKmFee").decimalValue() * BigDecimal((km - fee.path("BaseKm").asInt()).coerceAtLeast(0))
            preview.addObject().put("Km", km).put("Fee", raw.divide(step, 0, java.math.RoundingMode.HALF_UP) * step)
        }
        val self = shop.payments.path("SelfDelivery").asBoolean()
        view.put("SelfDelivery", self).put("RiderFloor", riderFloor(shop.country))
            .put("ShopPaysRider", if (self) BigDecimal.ZERO else fee.path("BaseFee").decimalValue().max(riderFloor(shop.country)))
            .put("MaxZones", 3).put("Latitude", shop.location.path("Latitude").takeIf { it.isNumber }?.asDouble())
            .put("Longitude", shop.location.path("Longitude").takeIf { it.isNumber }?.asDouble())
        if (!view.has("Zones")) view.putArray("Zones")
        return view
    }

    private fun deliveryPricing(call: Call): Reply = json(200, deliveryJson(liteShop(call)))

    private fun saveDeliveryPricing(call: Call): Reply {
        val shop = liteShop(call)
        val body = bodyObject(call) ?: return json(400, message("A JSON object is required."))
        body.path("MaxKm").takeIf { it.isInt }?.asInt()?.let {
            if (it !in 1..10) return json(400, message("Up to 10 km.").put("Reason", "MaxKm").put("Row", "Radius"))
            shop.delivery.put("MaxKm", it)
        }
        (body.get("Fee") as? ObjectNode)?.let { fee ->
            val preset = fee.path("Preset").asText("Custom")
            val chosen = tariff(shop.country).firstOrNull { it.path("Preset").asText() == preset }
                ?: mapper.createObjectNode().put("Preset", "Custom").put("BaseFee", fee.path("BaseFee").decimalValue())
                    .put("BaseKm", fee.path("BaseKm").asInt()).put("PerKmFee", fee.path("PerKmFee").decimalValue())
            if (chosen.path("BaseFee").decimalValue().signum() < 0 || chosen.path("PerKmFee").decimalValue().signum() < 0) {
                return json(400, message("Fees can't be negative.").put("Reason", "Fee").put("Row", "Fee"))
            }
            shop.delivery.set<JsonNode>("Fee", chosen)
        }
        (body.get("Zones") as? ArrayNode)?.let { zones ->
            val kept = mapper.createArrayNode()
            zones.take(3).forEach { z ->
                kept.add((z as ObjectNode).deepCopy().put("Id", z.path("Id").asText("").ifBlank { UUID.randomUUID().toString() }).put("Editable", true))
            }
            shop.delivery.set<JsonNode>("Zones", kept)
        }
        for (key in listOf("DeliveryEnabled", "Free", "Busy")) body.get(key)?.let { shop.delivery.set<JsonNode>(key, it) }
        return json(200, deliveryJson(shop))
    }

    private fun shopLocation(call: Call): Reply = json(200, liteShop(call).location)

    private fun saveShopLocation(call: Call): Reply {
        val shop = liteShop(call)
        val body = bodyObject(call) ?: return json(400, message("A JSON object is required."))
        if (!body.path("Latitude").isNumber || !body.path("Longitude").isNumber) {
            return json(400, message("Put the pin on the shop.").put("Reason", "Pin"))
        }
        if (body.path("AddressLine").asText("").isBlank()) return json(400, message("The address is required.").put("Reason", "AddressLine"))
        shop.location = body.deepCopy().put("Country", shop.country)
        return json(200, shop.location)
    }

    private fun storefront(call: Call): Reply {
        val shop = liteShop(call)
        return json(200, mapper.createObjectNode().put("storeId", shop.storeId).put("shopName", shop.name)
            .put("slug", shop.slug).put("url", shop.slug?.let { "https://shop.example/$it" })
            .put("appOrders", shop.listed).put("webMenu", shop.listed).put("missing", if (shop.slug == null) "Listing" else null))
    }

    /** A current back-office employee of the device's store holding [pin]. */
    private fun ownerByPin(call: Call, pin: String): ObjectNode? =
        storeEmployees(call).firstOrNull { it.path("Pin").asText() == pin && it.path("IsBackoffice").asBoolean() && !it.path("IsDiscontinued").asBoolean() }

    private fun backOfficeLinkAvailable(call: Call): Reply = json(200, mapper.createObjectNode().put("Available", true))

    private fun backOfficeLink(call: Call): Reply {
        val body = readJson(call)
        ownerByPin(call, body.path("Pin").asText("")) ?: return json(401, message("Wrong PIN.").put("Reason", "WrongPin"))
        val back = body.path("ReturnUrl").asText("").takeIf { it.startsWith("/") } ?: "/"
        return json(200, mapper.createObjectNode().put("Path", "/launch?code=${UUID.randomUUID()}&returnUrl=$back"))
    }

    private fun moveCode(call: Call): Reply {
        ownerByPin(call, readJson(call).path("OwnerPin").asText("")) ?: return json(403, message("Wrong owner PIN.").put("Reason", "OwnerPin"))
        val code = newSetupCode(call.deviceId)
        return json(200, mapper.createObjectNode().put("Code", code).put("ExpiresAt", java.time.OffsetDateTime.now().plusMinutes(15).toString()))
    }

    /** A new one-time setup code for [deviceId], three letters and three digits as the seed's. */
    private fun newSetupCode(deviceId: UUID): String {
        var code: String
        do {
            code = (1..3).map { 'A' + codeRandom.nextInt(26) }.joinToString("") + "%03d".format(codeRandom.nextInt(1000))
        } while (code in state.setupCodes)
        state.setupCodes[code] = BackendState.SetupCode(code, deviceId)
        return code
    }

    // -- the Lite sign-up

    private fun signUp(call: Call): LiteSignUp? =
        call.headers["authorization"]?.removePrefix("Bearer ")?.trim()?.let { liteSignUps[it] }

    private fun signUpRoute(call: Call): Reply {
        val path = call.groups[0]
        if (path == "country") {
            val lat = call.query["lat"]?.toDoubleOrNull() ?: return json(400, message("lat and lng are required."))
            val lng = call.query["lng"]?.toDoubleOrNull() ?: return json(400, message("lat and lng are required."))
            val thai = countryAt(lat, lng) == "TH"
            return json(200, mapper.createObjectNode().put("Country", if (thai) "TH" else "MY")
                .put("Currency", if (thai) "THB" else "MYR").put("TaxName", if (thai) "VAT" else "SST")
                .put("TimeZone", if (thai) "Asia/Bangkok" else "Asia/Kuala_Lumpur"))
        }
        if (path == "shops/type-suggestions") return json(200, mapper.createObjectNode().also { it.putArray("Suggestions") })
        if (path == "shops" && call.method == "POST") return createShop(call)
        val su = signUp(call) ?: return json(401, message("Sign-up token required."))
        val shop = liteShopOf(su.storeId.toString())
        return when (path) {
            "shops/starter" -> json(200, mapper.createObjectNode().also { it.putArray("Groups") })
            "shops/credit" -> json(200, signUpCreditNode(su, shop).put("ScanPrice", signUpScanPrice))
            "shops/menu" -> saveSignUpMenu(su, readJson(call))
            "shops/qr-check" -> qrCheck(readJson(call).path("PaymentQrText").asText(""), shop.country)
            "shops/shopfront" -> json(200, mapper.createObjectNode().put("Saved", call.body.isNotEmpty()))
            "shops/logo", "shops/shop-photo" -> {
                val photo = filePart(call, "photo") ?: return json(400, message("The picture is empty.").put("Reason", "NotAnImage"))
                setPicture(shop, path.substringAfter('/'), photo)
                json(200, picturesJson(shop))
            }
            "shops/go-live" -> goLive(su, shop, readJson(call))
            "shops/finish" -> {
                val code = su.setupCode ?: newSetupCode(su.deviceId).also { su.setupCode = it }
                json(200, mapper.createObjectNode().put("SetupCode", code).put("ProvisionUrl", "${call.baseUrl}/setup?code=$code"))
            }
            else -> json(404, message("The back-office stand-in serves no ${call.method} ${call.path}."))
        }
    }

    private fun createShop(call: Call): Reply {
        val body = readJson(call)
        if (body.path("SignUpProof").asText("") !in signUpProofs) return json(401, message("Sign in again.").put("Reason", "SignUpProof"))
        val key = call.headers["idempotency-key"].orEmpty()
        liteSignUps.values.firstOrNull { key.isNotEmpty() && it.key == key }?.let { return json(200, it.reply!!) }
        val name = body.path("ShopName").asText("").trim()
        val pin = body.path("Pin").asText("")
        if (name.isEmpty()) return json(400, message("The shop needs a name.").put("Reason", "ShopName"))
        if (!pin.matches(Regex("\\d{4,6}"))) return json(400, message("The PIN is 4 to 6 digits.").put("Reason", "Pin"))
        val storeId = UUID.randomUUID()
        val deviceId = UUID.randomUUID()
        val country = body.path("Country").asText("MY")
        state.table("Store").add(mapper.createObjectNode().put("StoreId", storeId.toString()).put("Name", name)
            .put("Code", name.filter(Char::isLetter).take(3).uppercase()).put("TimeZoneId", if (country == "TH") "Asia/Bangkok" else "Asia/Kuala_Lumpur")
            .also { s -> s.putObject("Address").put("Street", body.path("AddressLine").asText("")).put("City", body.path("City").asText(""))
                .put("State", body.path("State").asText("")).put("Postcode", body.path("Postcode").asText("")).put("Country", country) })
        val kind = body.path("Kind").asText("Coffee")
        state.devices[deviceId] = mapper.createObjectNode().put("PosDeviceId", deviceId.toString()).put("StoreId", storeId.toString())
            .put("Name", "Counter 1").put("No", "01").put("TerminalMode", kind).put("DefaultStartFloat", 0)
        state.table("Employee").add(mapper.createObjectNode().put("EmployeeId", UUID.randomUUID().toString()).put("No", "E001")
            .put("Name", body.path("OwnerName").asText("Owner")).put("Pin", pin).put("IsCashier", true).put("IsSupervisor", true)
            .put("IsAdministrator", true).put("IsBackoffice", true).put("StoreId", storeId.toString()))
        liteShopOf(storeId.toString()).apply {
            this.country = country
            listed = false
            slug = null
            location = mapper.createObjectNode().put("Latitude", body.path("Latitude").asDouble()).put("Longitude", body.path("Longitude").asDouble())
                .put("AddressLine", body.path("AddressLine").asText("")).put("City", body.path("City").asText(""))
                .put("State", body.path("State").asText("")).put("Postcode", body.path("Postcode").asText("")).put("Country", country)
        }
        val token = "signup_" + UUID.randomUUID().toString().replace("-", "")
        val su = LiteSignUp(token, key, storeId, deviceId, "L" + (10001 + liteSignUps.size))
        su.reply = mapper.createObjectNode().put("AccountNo", su.accountNo).put("StoreId", storeId.toString())
            .put("PosDeviceId", deviceId.toString()).put("SignUpToken", token)
        liteSignUps[token] = su
        return json(200, su.reply!!)
    }

    private fun saveSignUpMenu(su: LiteSignUp, body: JsonNode): Reply {
        val saved = mapper.createArrayNode()
        for (item in body.path("Items")) {
            val name = item.path("Name").asText("").trim()
            if (name.isEmpty()) continue
            val category = item.path("Category").asText("").trim().ifEmpty { "Menu" }
            val categories = state.table("Category")
            if (categories.none { it.path("Name").asText() == category && sameId(it.path("StoreId"), su.storeId) }) {
                categories.add(mapper.createObjectNode().put("CategoryId", UUID.randomUUID().toString()).put("Name", category).put("StoreId", su.storeId.toString()))
            }
            val id = UUID.randomUUID().toString()
            state.table("Product").add(mapper.createObjectNode().put("ProductId", id).put("Name", name).put("Code", "SU${state.table("Product").size + 1}")
                .put("Type", "Culinary").put("Category", category).put("Selling", item.path("Price").decimalValue())
                .put("TrackInventory", false).put("StoreId", su.storeId.toString()))
            saved.addObject().put("ProductId", id).put("Name", name).put("Listed", true)
        }
        return json(200, mapper.createObjectNode().put("Created", saved.size()).set<JsonNode>("Items", saved))
    }

    private fun goLive(su: LiteSignUp, shop: LiteShop, body: JsonNode): Reply {
        val qr = body.path("PaymentQrText").asText("").trim()
        if (qr.isNotEmpty() && !paymentQrValid(qr)) return json(400, message("Not a payment QR.").put("Reason", "NotPaymentQr"))
        if (qr.isNotEmpty()) shop.qrText = qr
        (body.get("Hours") as? ArrayNode)?.let { shop.hours = it.deepCopy() }
        shop.pickup = body.path("Pickup").asBoolean(true)
        if (body.path("PrepMinutes").isInt) shop.prepMinutes = body.path("PrepMinutes").asInt()
        if (body.has("CashAtPickup")) shop.payments.put("CashAtPickup", body.path("CashAtPickup").asBoolean())
        (body.get("Payments") as? ObjectNode)?.fields()?.forEach { (k, v) -> shop.payments.set<JsonNode>(k, v) }
        shop.delivery.put("DeliveryEnabled", body.path("Delivery").asBoolean(false)).put("MaxKm", body.path("MaxKm").asInt(3))
        (body.get("DeliveryCharges") as? ObjectNode)?.get("Fee")?.let { shop.delivery.set<JsonNode>("Fee", it) }
        shop.name = state.store(su.storeId)?.path("Name")?.asText() ?: shop.name
        shop.slug = shop.name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { su.accountNo.lowercase() }
        shop.listed = true
        return json(200, mapper.createObjectNode().put("Listed", true).put("Products", menuItems(shop).count { it.path("Online").asBoolean() })
            .put("Slug", shop.slug).put("ShareUrl", "https://shop.example/${shop.slug}"))
    }

    // -- refund requests

    private fun submitRefundRequest(call: Call): Reply {
        val body = bodyObject(call) ?: return json(400, message("A JSON object is required."))
        val id = body.path("RefundRequestId").asText("").lowercase()
        refundRequests[id]?.let { return json(200, it) }
        if (body.path("Items").isEmpty || body.path("Amount").decimalValue().signum() <= 0) {
            return json(400, message("A refund request needs lines and an amount."))
        }
        val request = body.deepCopy().put("Status", "Pending").put("RequestedAt", Instant.now().toString())
            .put("DeviceId", call.deviceId.toString())
        refundRequests[id] = request
        return json(201, request)
    }

    private fun refundRequestForReceipt(call: Call): Reply =
        refundRequests.values.lastOrNull { sameId(it.path("ReceiptId"), call.groups[0]) }?.let { json(200, it) }
            ?: if (state.syncedRow("Receipt", call.groups[0]) != null) noContent()
            else json(404, message("Receipt ${call.groups[0]} has not reached the back office."))

    private fun openRefundRequests(call: Call): Reply =
        json(200, mapper.createArrayNode().addAll(refundRequests.values.filter { it.path("Status").asText() != "Completed" }))

    private fun completeRefundRequest(call: Call): Reply {
        val request = refundRequests[call.groups[0].lowercase()] ?: return json(404, message("No refund request ${call.groups[0]}."))
        val returned = readJson(call).path("ReturnedReceiptId").asText("")
        return when {
            request.path("Status").asText() == "Approved" -> {
                request.put("Status", "Completed").put("ReturnedReceiptId", returned)
                json(200, request)
            }
            request.path("Status").asText() == "Completed" && sameId(request.path("ReturnedReceiptId"), returned) -> json(200, request)
            else -> json(409, request)
        }
    }

    /** The back office's manager decides a pending request on its web screen, signed in by PIN. */
    private fun decideRefundRequest(call: Call): Reply {
        val request = refundRequests[call.groups[0].lowercase()] ?: return json(404, message("No refund request ${call.groups[0]}."))
        val manager = ownerByPin(call, readJson(call).path("Pin").asText("")) ?: return json(401, message("Wrong PIN.").put("Reason", "WrongPin"))
        if (request.path("Status").asText() != "Pending") return json(409, request)
        request.put("Status", if (call.groups[1] == "approve") "Approved" else "Rejected").put("DecidedBy", manager.path("Name").asText())
        return json(200, request)
    }

    private fun liteDump(): String = buildString {
        for (shop in liteShops.values) {
            appendLine("online shop ${shop.name} (${shop.storeId}): ${shopStatus(shop)}, listed ${shop.listed}, QR ${shop.qrText != null}, " +
                "bank ${shop.payments.path("BankTransfer").asBoolean()} ${shop.payments.path("BankAccountNumber").asText("")}, riders ${shop.riders.map { it.path("Phone").asText() }}, " +
                "delivery ${shop.delivery}, off the app ${shop.offline}, sold out ${shop.soldOut}")
        }
        append(pagesDump())
        for (su in liteSignUps.values) appendLine("sign-up ${su.accountNo}: store ${su.storeId}, counter ${su.deviceId}, setup code ${su.setupCode}")
        for (a in state.table("DeliveryAsk")) appendLine("delivery ask ${a.path("Id").asText()} ${a.path("CustomerName").asText()} ${a.path("DistanceKm").asText()} km: " +
            "${a.path("Status").asText()}, fee ${a.path("FeeSen").asText()} sen, ETA ${a.path("EtaMinutes").asText()} min")
        for (r in refundRequests.values) appendLine("refund request ${r.path("RefundRequestId").asText()} receipt ${r.path("ReceiptNo").asText()} ${r.path("Amount").asText()} ${r.path("Status").asText()}" +
            r.path("DecidedBy").asText("").let { if (it.isEmpty()) "" else " by $it" } + r.path("ReturnedReceiptId").asText("").let { if (it.isEmpty()) "" else ", refund $it" })
    }

    // ---- receiving handheld (quickreceive, core/stockops) -------------------------------------
    // Terminal inventory (TI = /api/terminal-inventory), consignment, parcels, counter sessions
    // (CS = /api/consignment-vendor/counter-sessions) and connected consignment (TI/connected-
    // consignment). Answers come from the catalog plus what is kept here: suppliers, purchase
    // orders, goods receipts, consignment vendors with their products and settlements, parcels,
    // counter sessions, vendor connections with their deliveries and product mappings.
    //   GET  TI/stock-audit/scan?barcode&storeId   -> {found, productId, productCode, productName,
    //           unitCost, sellingPrice, computedStock (received here), retiredReason?} by code,
    //           sku or alternate barcode
    //   GET  TI/receivable-products?query&supplierId -> {products[...]} (one vendor's when it is a
    //           consignment vendor); POST TI/receiving-matches {productId, rawText, supplierKey}
    //   GET  TI/suppliers, GET TI/ai-credit        -> suppliers; {state, balance, scansLeft, ...}
    //   GET  TI/quick-receive/options?storeId      -> {purchaseOrders[...]} not yet received
    //   POST TI/analyze-receiving-document {pages} -> the document read as the oldest purchase
    //           order not yet received (this stand-in reads no pictures); each page costs credit;
    //           402 {errorCode: NO_CREDIT} when the credit is used up
    //   POST TI/quick-receive                      -> {success, id, no}; 422 NO_ITEMS without lines; 409
    //           PO_ALREADY_RECEIVED for an order received before;
    //           503 while [receivingDown]; a resent goodsReceivingId gets its first answer.
    //           Consignment deliveries add to the vendor's open settlement; a collection closes
    //           it as Approved with the vendor's share of what the counters sold
    //   GET  TI/consignment/vendors|vendors/{id}/products|open-settlement|deliveries|settlements
    //           |settlements/{id}; POST settlements/{id}/payments {pin, method, referenceNo}: a PIN
    //           of a cashier, supervisor or administrator pays an Approved settlement
    //   POST TI/consignment-products (multipart, photo) -> {success, product, imageStoreId}
    //   GET  TI/inbound-shipments?storeId (those still Expected); POST TI/inbound-shipments/{id}/receive;
    //   POST TI/inbound-shipments/create-and-receive
    //   POST CS {storeId, deviceLabel} -> {sessionId, counterUrl, code, expiresAt}; GET CS/{id};
    //   POST CS/{id}/cancel; POST CS/{id}/accept-vendor. The vendor's phone: GET counterUrl
    //           (the QR scan; a vendor new to the shop waits for staff acceptance) and
    //           POST counterUrl/send {lines[{sku, name, unitName, quantity, barcode?,
    //           sellingPrice?}]} -> a connected delivery (Issued), the session Sent
    //   GET  TI/connected-consignment/connections|connections/{id}/deliveries|products?query;
    //   POST TI/connected-consignment/receipts (resent operationId gets its first answer;
    //           409 for a stale delivery revision) and mappings/replace

    /** While true the receive post answers 503, as a back office out of service does. */
    @Volatile
    var receivingDown: Boolean = false

    /** What one AI reading of a document page costs. */
    private val aiScanCharge = BigDecimal("0.50")

    /** The business whose phone scans the counter QR code. */
    private val counterVendor = "Mak Teh Kerepek"

    private val receiving = Receiving()

    private inner class Receiving {
        val suppliers = ArrayList<ObjectNode>()
        val products = ArrayList<ObjectNode>()
        val orders = ArrayList<ObjectNode>()
        val receipts = LinkedHashMap<String, ObjectNode>()
        val answers = HashMap<String, Reply>()
        val matches = ArrayList<ObjectNode>()
        val settlements = ArrayList<ObjectNode>()
        val parcels = ArrayList<ObjectNode>()
        val sessions = ArrayList<ObjectNode>()
        val connections = ArrayList<ObjectNode>()
        val deliveries = ArrayList<ObjectNode>()
        val mappings = ArrayList<ObjectNode>()
        val photos = ArrayList<String>()
        var credit = BigDecimal("5.00")
        var numbers = HashMap<String, Int>()

        fun next(prefix: String): String {
            val n = (numbers[prefix] ?: 0) + 1
            numbers[prefix] = n
            return "$prefix-%04d".format(n)
        }

        init {
            val catalog = { code: String -> products().first { it.path("Code").asText() == code } }
            supplier("5a000000-0000-4000-8000-000000000001", "Borneo Beverages Sdn Bhd", "BBV", null)
            supplier("5a000000-0000-4000-8000-000000000002", "Kak Ros Kuih", "KRK", BigDecimal("70"))
            vendorProduct("5a000000-0000-4000-8000-000000000002", "b2000000-0000-4000-8000-000000000001", "9556002000018", "Kuih Lapis", "1.50")
            vendorProduct("5a000000-0000-4000-8000-000000000002", "b2000000-0000-4000-8000-000000000002", "9556002000025", "Onde-onde (5 pcs)", "3.00")
            // Last week's count of Kak Ros Kuih, approved by the back office and not paid yet.
            val past = mapper.createObjectNode().put("consignmentSettlementId", "c5000000-0000-4000-8000-000000000001").put("no", next("CS"))
                .put("supplierId", "5a000000-0000-4000-8000-000000000002").put("supplierName", "Kak Ros Kuih").put("supplierCode", "KRK")
                .put("status", "Approved").put("vendorSharePercent", BigDecimal("70"))
                .put("openedAt", Instant.now().minusSeconds(9 * 86_400L).toString()).put("closedAt", Instant.now().minusSeconds(2 * 86_400L).toString())
                .put("approvedBy", "Back office").put("approvedAt", Instant.now().minusSeconds(86_400L).toString())
                .put("bankName", "Maybank").put("bankAccountNo", "5140 1234 5678").put("bankAccountName", "Kak Ros Kuih")
            var owed = BigDecimal.ZERO
            for ((p, figures) in products.zip(listOf(listOf(40, 30, 10), listOf(20, 18, 2)))) {
                val price = p.path("Selling").decimalValue()
                val amount = price.multiply(BigDecimal(figures[1])).multiply(BigDecimal("0.70")).setScale(2, java.math.RoundingMode.HALF_UP)
                owed += amount
                past.withArrayProperty("lines").addObject().put("productId", p.path("ProductId").asText()).put("productCode", p.path("Code").asText())
                    .put("productName", p.path("Name").asText()).put("deliveredQuantity", figures[0]).put("posSoldQuantity", figures[1])
                    .put("returnedQuantity", figures[2]).put("collectedQuantity", figures[2]).put("closingCountQuantity", figures[2])
                    .put("expectedRemainingQuantity", 0).put("unitPriceSnapshot", price).put("payableAmount", amount)
            }
            settlements += past.put("totalPayableAmount", owed)
            val order = mapper.createObjectNode().put("purchaseOrderId", "0a000000-0000-4000-8000-000000000001").put("no", next("PO"))
                .put("status", "Approved").put("date", LocalDate.now().minusDays(2).toString()).put("deliveryDate", LocalDate.now().toString())
                .put("supplierName", "Borneo Beverages Sdn Bhd")
            val items = order.putArray("items")
            for ((code, qty) in listOf("9556001000019" to 24, "9556001000026" to 12)) {
                val p = catalog(code)
                items.addObject().put("productId", p.path("ProductId").asText()).put("barcode", code).put("productCode", code)
                    .put("productName", p.path("Name").asText()).put("expectedQuantity", qty).put("matchStatus", "Matched")
                    .set<JsonNode>("unitCost", decimal(p.path("Buying")))
            }
            orders += order
            for ((supplier, carrier, late) in listOf(Triple("Borneo Beverages Sdn Bhd", "jt", 0L), Triple("Klang Valley Snacks", "ninjavan", 1L))) {
                parcels += mapper.createObjectNode().put("inboundShipmentId", UUID.randomUUID().toString()).put("no", next("IS"))
                    .put("status", "Expected").put("supplierName", supplier).put("carrier", carrier)
                    .put("trackingNumber", "MY" + (1000000000L + parcels.size * 7919L)).put("expectedDate", LocalDate.now().minusDays(late).toString())
                    .put("photoCount", 0)
            }
            val connection = mapper.createObjectNode().put("connectionId", "cc000000-0000-4000-8000-000000000001")
                .put("vendorName", "Sri Rasa Foods").put("status", "Active")
            connections += connection
            connectedDelivery(connection, listOf(
                vendorLine("SRF-CHIPS", "9556001000026", "Potato Chips 60g", "pack", BigDecimal("3.50"), BigDecimal("10")),
                vendorLine("SRF-AIR", null, "Air Mineral 500ml", "bottle", BigDecimal("1.80"), BigDecimal("24")),
            ))
        }

        fun supplier(id: String, name: String, code: String, share: BigDecimal?): ObjectNode =
            mapper.createObjectNode().put("supplierId", id).put("name", name).put("code", code)
                .put("consignment", share != null).put("vendorSharePercent", share ?: BigDecimal.ZERO)
                .put("settlementCadence", if (share != null) "Weekly" else null).also { suppliers += it }

        /** A consignment item of [supplierId]; what the shop owes per piece sold is the vendor's share of [selling]. */
        fun vendorProduct(supplierId: String, id: String, code: String, name: String, selling: String): ObjectNode {
            val share = suppliers.firstOrNull { sameId(it.path("supplierId"), supplierId) }?.path("vendorSharePercent")?.decimalValue() ?: BigDecimal.ZERO
            return mapper.createObjectNode().put("ProductId", id).put("Code", code).put("Name", name).put("Category", "Consignment")
                .put("Selling", BigDecimal(selling)).put("Buying", BigDecimal(selling).multiply(share).divide(BigDecimal(100), 2, java.math.RoundingMode.HALF_UP))
                .put("TrackInventory", true)
                .put("IsConsignment", true).put("ConsignmentSupplierId", supplierId).also { products += it }
        }

        fun vendorLine(sku: String, barcode: String?, name: String, unit: String, price: BigDecimal, qty: BigDecimal): ObjectNode =
            mapper.createObjectNode().put("deliveryLineId", UUID.randomUUID().toString()).put("vendorProductId", UUID.nameUUIDFromBytes(sku.toByteArray()).toString())
                .put("vendorProductRevision", 1).put("sku", sku).put("barcode", barcode).put("name", name).put("unitName", unit)
                .put("sellingPrice", price).put("declaredQuantity", qty)

        fun connectedDelivery(connection: ObjectNode, lines: List<ObjectNode>): ObjectNode {
            val d = mapper.createObjectNode().put("deliveryId", UUID.randomUUID().toString())
                .put("connectionId", connection.path("connectionId").asText()).put("accountNo", state.organization.path("accountNo").asText())
                .put("deliveryRevision", 1).put("deliveryRevisionId", UUID.randomUUID().toString()).put("status", "Issued")
                .put("displayName", connection.path("vendorName").asText() + " " + next("DN")).put("updatedAt", Instant.now().toString())
            d.putArray("lines").addAll(lines)
            deliveries += d
            return d
        }

        fun dump(): String = buildString {
            appendLine("receiving: AI credit $credit; purchase orders ${orders.joinToString { it.path("no").asText() + " " + it.path("status").asText() }}")
            for (r in receipts.values) {
                appendLine("  ${r.path("no").asText()} ${r.path("ownershipMode").asText()}/${r.path("visitKind").asText()} ${r.path("supplierName").asText()}: " +
                    r.path("lines").joinToString { "${it.path("productName").asText()} in ${it.path("quantityReceived").asText()} back ${it.path("quantityReturned").asText("0")} @ ${it.path("unitCost").asText()}" })
            }
            for (s in settlements) appendLine("  settlement ${s.path("no").asText()} ${s.path("supplierName").asText()} ${s.path("status").asText()} payable ${s.path("totalPayableAmount").asText()} ${s.path("paidBy").asText("")}")
            for (p in parcels) appendLine("  parcel ${p.path("no").asText()} ${p.path("supplierName").asText()} ${p.path("status").asText()} ${p.path("condition").asText("")} photos ${p.path("photoCount").asInt()}")
            for (s in sessions) appendLine("  counter session ${s.path("code").asText()} ${s.path("state").asText()} ${s.path("vendor").path("name").asText("")}")
            for (d in deliveries) appendLine("  connected delivery ${d.path("displayName").asText()} ${d.path("status").asText()} lines ${d.path("lines").size()}")
            for (m in mappings) appendLine("  mapping ${m.path("vendorProductId").asText()} -> ${m.path("productCode").asText()} ${m.path("productName").asText()}")
            for (p in products.filter { !it.path("IsConsignment").asBoolean() || it.has("Created") }) appendLine("  product ${p.path("Code").asText()} ${p.path("Name").asText()} ${p.path("Selling").asText()}")
            appendLine("  product photos: ${photos.joinToString()}")
        }
    }

    private fun receivingDump(): String = receiving.dump()

    private fun receivingRoutes(): List<Route> {
        val ti = "/api/terminal-inventory"
        val cc = "$ti/connected-consignment"
        val cs = "/api/consignment-vendor/counter-sessions"
        return listOf(
            Route("GET", "$ti/stock-audit/scan", true, ::receivingScan),
            Route("GET", "$ti/receivable-products", true, ::receivableProducts),
            Route("POST", "$ti/receiving-matches", true, ::receivingMatch),
            Route("GET", "$ti/suppliers", true, ::receivingSuppliers),
            Route("GET", "$ti/ai-credit", true) { json(200, aiCredit()) },
            Route("GET", "$ti/quick-receive/options", true, ::receiveOptions),
            Route("POST", "$ti/analyze-receiving-document", true, ::analyzeDocument),
            Route("POST", "$ti/quick-receive", true, ::quickReceive),
            Route("GET", "$ti/consignment/vendors", true, ::consignmentVendors),
            Route("GET", "$ti/consignment/vendors/([^/]+)/products", true, ::consignmentVendorProducts),
            Route("GET", "$ti/consignment/open-settlement", true, ::openSettlement),
            Route("GET", "$ti/consignment/deliveries", true, ::consignmentDeliveries),
            Route("GET", "$ti/consignment/settlements", true, ::settlementList),
            Route("GET", "$ti/consignment/settlements/([^/]+)", true, ::settlementDetail),
            Route("POST", "$ti/consignment/settlements/([^/]+)/payments", true, ::settlementPayment),
            Route("POST", "$ti/consignment-products", true, ::createConsignmentProduct),
            Route("GET", "$ti/inbound-shipments", true, ::inboundShipments),
            Route("POST", "$ti/inbound-shipments/create-and-receive", true, ::createAndReceiveParcel),
            Route("POST", "$ti/inbound-shipments/([^/]+)/receive", true, ::receiveParcel),
            Route("POST", cs, true, ::createCounterSession),
            Route("GET", "$cs/([^/]+)", true, ::counterSession),
            Route("POST", "$cs/([^/]+)/cancel", true, ::cancelCounterSession),
            Route("POST", "$cs/([^/]+)/accept-vendor", true, ::acceptCounterVendor),
            Route("GET", "/api/consignment-vendor/counter/([^/]+)", false, ::vendorScansCounter),
            Route("POST", "/api/consignment-vendor/counter/([^/]+)/send", false, ::vendorSendsDelivery),
            Route("GET", "$cc/connections", true, ::connections),
            Route("GET", "$cc/connections/([^/]+)/deliveries", true, ::connectedDeliveries),
            Route("GET", "$cc/products", true, ::connectedProducts),
            Route("POST", "$cc/receipts", true, ::connectedReceipt),
            Route("POST", "$cc/mappings/replace", true, ::replaceMapping),
        )
    }

    private fun receivingCatalog(): List<ObjectNode> = products() + receiving.products

    private fun receivedUnits(productId: String): BigDecimal = receiving.receipts.values
        .flatMap { it.path("lines").toList() }
        .filter { sameId(it.path("productId"), productId) }
        .fold(BigDecimal.ZERO) { sum, l -> sum + l.path("quantityReceived").decimalValue() - l.path("quantityReturned").decimalValue() }

    private fun receivable(row: ObjectNode): ObjectNode = mapper.createObjectNode()
        .put("productId", row.path("ProductId").asText()).put("code", row.path("Code").asText())
        .put("sku", row.path("Sku").asText(null)).put("name", row.path("Name").asText()).put("category", row.path("Category").asText(null))
        .put("unitCost", row.path("Buying").decimalValue()).put("sellingPrice", row.path("Selling").decimalValue())
        .put("barcode", row.path("Code").asText())
        .put("isConsignment", row.path("IsConsignment").asBoolean()).put("consignmentSupplierId", row.path("ConsignmentSupplierId").asText(null))

    private fun receivingScan(call: Call): Reply {
        val code = call.query["barcode"].orEmpty().trim()
        val row = receivingCatalog().firstOrNull { answersTo(it, code) }
            ?: return json(200, mapper.createObjectNode().put("found", false).put("scannedBarcode", code))
        val answer = mapper.createObjectNode().put("scannedBarcode", code)
            .put("productId", row.path("ProductId").asText()).put("productCode", row.path("Code").asText())
            .put("productName", row.path("Name").asText()).put("category", row.path("Category").asText(null))
            .put("unitCost", row.path("Buying").decimalValue()).put("sellingPrice", row.path("Selling").decimalValue())
            .put("computedStock", receivedUnits(row.path("ProductId").asText()))
        if (row.path("IsDiscontinued").asBoolean()) return json(200, answer.put("found", false).put("retiredReason", "Discontinued"))
        return json(200, answer.put("found", true).put("status", "Found"))
    }

    private fun receivableProducts(call: Call): Reply {
        val query = call.query["query"].orEmpty().trim()
        val vendor = receiving.suppliers.firstOrNull { sameId(it.path("supplierId"), call.query["supplierId"]) && it.path("consignment").asBoolean() }
        val hits = receivingCatalog().filter { row ->
            query.isNotEmpty() && listOf("Name", "Code", "Sku").any { row.path(it).asText("").contains(query, ignoreCase = true) } &&
                (vendor == null || sameId(row.path("ConsignmentSupplierId"), vendor.path("supplierId").asText()))
        }
        val reply = mapper.createObjectNode()
        reply.putArray("products").addAll(hits.take(25).map(::receivable))
        return json(200, reply)
    }

    private fun receivingMatch(call: Call): Reply {
        receiving.matches += readJson(call) as ObjectNode
        return json(200, mapper.createObjectNode().put("success", true))
    }

    private fun receivingSuppliers(call: Call): Reply {
        val reply = mapper.createObjectNode().put("success", true)
        reply.putArray("suppliers")
        receiving.suppliers.forEach { s ->
            (reply.get("suppliers") as com.fasterxml.jackson.databind.node.ArrayNode).addObject().put("supplierId", s.path("supplierId").asText())
                .put("name", s.path("name").asText()).put("code", s.path("code").asText())
        }
        return json(200, reply)
    }

    private fun aiCredit(): ObjectNode {
        val scans = receiving.credit.divide(aiScanCharge, 0, java.math.RoundingMode.DOWN).toInt()
        return mapper.createObjectNode().put("state", if (scans == 0) "Empty" else if (scans < 5) "Low" else "Healthy")
            .put("balance", receiving.credit).put("currency", state.organization.path("moneySettings").path("currency").asText("MYR"))
            .put("typicalScanCharge", aiScanCharge).put("scansLeft", scans)
    }

    private fun openOrders(): List<ObjectNode> = receiving.orders.filter { it.path("status").asText() != "Received" }

    private fun receiveOptions(call: Call): Reply {
        val reply = mapper.createObjectNode().put("success", true)
        reply.putArray("purchaseOrders").addAll(openOrders())
        return json(200, reply)
    }

    private fun analyzeDocument(call: Call): Reply {
        val body = readJson(call)
        val pages = body.path("pages")
        val charge = aiScanCharge.multiply(BigDecimal(pages.size()))
        if (receiving.credit < charge) {
            return json(402, mapper.createObjectNode().put("success", false).put("errorCode", "NO_CREDIT").put("error", "The AI credit is used up."))
        }
        receiving.credit -= charge
        val order = openOrders().firstOrNull { sameId(it.path("purchaseOrderId"), body.path("purchaseOrderId").asText("")) } ?: openOrders().firstOrNull()
        val first = pages.firstOrNull()
        val documentStoreId = "doc-" + UUID.randomUUID()
        val reply = mapper.createObjectNode().put("success", true).put("documentType", body.path("documentType").asText("DeliveryNote"))
            .put("documentKind", "DeliveryOrder").put("documentNo", receiving.next("DO"))
            .put("date", LocalDate.now().toString()).put("documentStoreId", documentStoreId)
            .put("fileName", first?.path("fileName")?.asText("")).put("extension", first?.path("extension")?.asText(""))
            .put("mimeType", first?.path("mimeType")?.asText("")).put("sourceDescription", "${pages.size()} page(s)")
        if (order != null) {
            val supplier = receiving.suppliers.firstOrNull { it.path("name").asText() == order.path("supplierName").asText() }
            reply.put("purchaseOrderId", order.path("purchaseOrderId").asText()).put("purchaseOrderNo", order.path("no").asText())
                .put("supplierName", order.path("supplierName").asText()).put("supplierId", supplier?.path("supplierId")?.asText())
                .put("supplierKey", supplier?.path("code")?.asText(""))
            reply.putArray("items").addAll(order.path("items").map { it.deepCopy<ObjectNode>() })
            reply.put("documentTotal", order.path("items").fold(BigDecimal.ZERO) { sum, i -> sum + i.path("unitCost").decimalValue() * i.path("expectedQuantity").decimalValue() })
        } else {
            reply.putArray("items")
        }
        reply.putArray("documents").addObject().put("documentStoreId", documentStoreId)
            .put("fileName", first?.path("fileName")?.asText("")).put("extension", first?.path("extension")?.asText("")).put("mimeType", first?.path("mimeType")?.asText(""))
        return json(200, reply)
    }

    private fun quickReceive(call: Call): Reply {
        if (receivingDown) return json(503, mapper.createObjectNode().put("success", false).put("error", "The back office is out of service.").put("isRetryable", true))
        val body = readJson(call) as ObjectNode
        val id = body.path("goodsReceivingId").asText()
        receiving.answers[id]?.let { return it }
        if (body.path("lines").isEmpty) {
            return json(422, mapper.createObjectNode().put("success", false).put("error", "Nothing received").put("errorCode", "NO_ITEMS"))
        }
        val order = receiving.orders.firstOrNull { sameId(it.path("purchaseOrderId"), body.path("purchaseOrderId").asText("")) }
        if (order != null && order.path("status").asText() == "Received") {
            return json(409, mapper.createObjectNode().put("success", false).put("errorCode", "PO_ALREADY_RECEIVED")
                .put("error", "${order.path("no").asText()} was already received as ${order.path("receivedAs").asText()}."))
        }
        val no = receiving.next("GR")
        body.put("no", no).put("recordedAt", Instant.now().toString())
        order?.put("receivedAs", no)
        receiving.receipts[id] = body
        order?.put("status", "Received")
        val reply = mapper.createObjectNode().put("success", true).put("id", id).put("no", no)
        if (body.path("ownershipMode").asText() == "Consignment") {
            val vendor = receiving.suppliers.firstOrNull { sameId(it.path("supplierId"), body.path("supplierId").asText()) }
            if (vendor != null) {
                val settlement = settleVisit(vendor, body)
                reply.put("consignmentSettlementId", settlement.path("consignmentSettlementId").asText())
                    .put("consignmentSettlementNo", settlement.path("no").asText())
                    .put("consignmentSettlementStatus", settlement.path("status").asText())
                    .put("consignmentPayableAmount", settlement.path("totalPayableAmount").decimalValue())
                body.put("consignmentSettlementId", settlement.path("consignmentSettlementId").asText())
            }
        }
        return json(200, reply).also { receiving.answers[id] = it }
    }

    /** A delivery adds to the vendor's open settlement; a collection counts it and closes it as Approved. */
    private fun settleVisit(vendor: ObjectNode, receipt: ObjectNode): ObjectNode {
        val vendorId = vendor.path("supplierId").asText()
        val settlement = receiving.settlements.firstOrNull { sameId(it.path("supplierId"), vendorId) && it.path("status").asText() == "Open" }
            ?: mapper.createObjectNode().put("consignmentSettlementId", UUID.randomUUID().toString()).put("no", receiving.next("CS"))
                .put("supplierId", vendorId).put("supplierName", vendor.path("name").asText()).put("supplierCode", vendor.path("code").asText())
                .put("status", "Open").put("vendorSharePercent", vendor.path("vendorSharePercent").decimalValue())
                .put("openedAt", Instant.now().toString()).put("totalPayableAmount", BigDecimal.ZERO)
                .put("bankName", "Maybank").put("bankAccountNo", "5140 1234 5678").put("bankAccountName", vendor.path("name").asText())
                .also { it.putArray("lines"); receiving.settlements += it }
        val lines = settlement.get("lines") as com.fasterxml.jackson.databind.node.ArrayNode
        val collection = receipt.path("visitKind").asText() == "Collection"
        for (l in receipt.path("lines")) {
            val productId = l.path("productId").asText()
            val line = lines.firstOrNull { sameId(it.path("productId"), productId) } as ObjectNode?
                ?: lines.addObject().put("productId", productId).put("productCode", l.path("productCode").asText())
                    .put("productName", l.path("productName").asText()).put("deliveredQuantity", BigDecimal.ZERO)
                    .put("unitPriceSnapshot", l.path("sellingPrice").takeIf { it.isNumber }?.decimalValue()
                        ?: receivingCatalog().firstOrNull { sameId(it.path("ProductId"), productId) }?.path("Selling")?.decimalValue() ?: l.path("unitCost").decimalValue())
            if (collection) {
                line.put("returnedQuantity", l.path("quantityReturned").decimalValue()).put("collectedQuantity", l.path("quantityReturned").decimalValue())
                    .put("wasteQuantity", l.path("wasteQuantity").decimalValue()).put("ownUseQuantity", l.path("ownUseQuantity").decimalValue())
                    .put("closingCountQuantity", l.path("closingCountQuantity").decimalValue())
            } else {
                line.put("deliveredQuantity", line.path("deliveredQuantity").decimalValue() + l.path("quantityReceived").decimalValue())
            }
        }
        val share = settlement.path("vendorSharePercent").decimalValue()
        var payable = BigDecimal.ZERO
        for (line in lines) {
            line as ObjectNode
            val sold = soldSince(line.path("productId").asText(), settlement.path("openedAt").asText())
            val price = line.path("unitPriceSnapshot").decimalValue()
            val amount = sold.multiply(price).multiply(share).divide(BigDecimal(100), 2, java.math.RoundingMode.HALF_UP)
            val remaining = line.path("deliveredQuantity").decimalValue() - sold - line.path("returnedQuantity").decimalValue()
            line.put("posSoldQuantity", sold).put("payableAmount", amount).put("expectedRemainingQuantity", remaining)
            payable += amount
        }
        settlement.put("totalPayableAmount", payable)
        if (collection) {
            // The back office approves a counted settlement at once here.
            settlement.put("status", "Approved").put("closedAt", Instant.now().toString())
                .put("approvedBy", "Back office").put("approvedAt", Instant.now().toString())
        }
        return settlement
    }

    /** Units of [productId] the counters sold (drained sale lines) since [since]. */
    private fun soldSince(productId: String, since: String): BigDecimal {
        val from = runCatching { Instant.parse(since) }.getOrDefault(Instant.EPOCH)
        val tickets = state.syncedRows("Ticket").filter { t -> odt(t.path("Timestamp"))?.toInstant()?.let { !it.isBefore(from) } ?: true }
            .map { it.path("TicketId").asText().lowercase() }.toSet()
        return state.syncedRows("LineItem").filter { sameId(it.path("ProductId"), productId) && it.path("TicketId").asText().lowercase() in tickets }
            .fold(BigDecimal.ZERO) { sum, line -> sum + (line.path("Quantity").asText("0").toBigDecimalOrNull() ?: BigDecimal.ZERO) }
    }

    private fun consignmentVendors(call: Call): Reply {
        val reply = mapper.createObjectNode().put("success", true)
        val list = reply.putArray("vendors")
        receiving.suppliers.filter { it.path("consignment").asBoolean() }.forEach { v ->
            val node = list.addObject().put("supplierId", v.path("supplierId").asText()).put("name", v.path("name").asText())
                .put("code", v.path("code").asText()).put("vendorSharePercent", v.path("vendorSharePercent").decimalValue())
                .put("settlementCadence", v.path("settlementCadence").asText(null)).put("compliance", "Valid")
            receiving.settlements.firstOrNull { sameId(it.path("supplierId"), v.path("supplierId").asText()) && it.path("status").asText() == "Open" }?.let { s ->
                node.putObject("openSettlement").put("consignmentSettlementId", s.path("consignmentSettlementId").asText())
                    .put("no", s.path("no").asText()).put("status", "Open").put("openedAt", s.path("openedAt").asText())
                    .put("lineCount", s.path("lines").size()).put("payableAmount", s.path("totalPayableAmount").decimalValue())
            }
        }
        return json(200, reply)
    }

    private fun consignmentVendorProducts(call: Call): Reply {
        val reply = mapper.createObjectNode()
        reply.putArray("products").addAll(receiving.products.filter { sameId(it.path("ConsignmentSupplierId"), call.groups[0]) }.map(::receivable))
        return json(200, reply)
    }

    private fun openSettlement(call: Call): Reply {
        val s = receiving.settlements.firstOrNull { sameId(it.path("supplierId"), call.query["supplierId"]) && it.path("status").asText() == "Open" }
            ?: return json(404, mapper.createObjectNode().put("success", false).put("notFound", true).put("error", "No open settlement."))
        return json(200, mapper.createObjectNode().put("success", true).set<ObjectNode>("settlement", s))
    }

    private fun consignmentDeliveries(call: Call): Reply {
        val from = call.query["from"]?.let(LocalDate::parse)
        val to = call.query["to"]?.let(LocalDate::parse) ?: LocalDate.now()
        val reply = mapper.createObjectNode().put("success", true)
        val list = reply.putArray("deliveries")
        receiving.receipts.values.filter {
            it.path("ownershipMode").asText() == "Consignment" && it.path("visitKind").asText() != "Collection" &&
                LocalDate.parse(it.path("date").asText()).let { d -> (from == null || d >= from) && d <= to }
        }.reversed().forEach { r ->
            val lines = r.path("lines")
            val d = list.addObject().put("goodsReceivingId", r.path("goodsReceivingId").asText()).put("no", r.path("no").asText())
                .put("date", r.path("date").asText()).put("recordedAt", r.path("recordedAt").asText())
                .put("supplierId", r.path("supplierId").asText(null)).put("supplierName", r.path("supplierName").asText())
                .put("status", "Posted").put("consignmentSettlementId", r.path("consignmentSettlementId").asText(null))
                .put("itemCount", lines.size())
                .put("totalUnits", lines.fold(BigDecimal.ZERO) { s, l -> s + l.path("quantityReceived").decimalValue() })
                .put("totalValue", lines.fold(BigDecimal.ZERO) { s, l -> s + l.path("quantityReceived").decimalValue() * l.path("unitCost").decimalValue() })
            d.putArray("lines").addAll(lines.map { l ->
                mapper.createObjectNode().put("productId", l.path("productId").asText()).put("productCode", l.path("productCode").asText())
                    .put("productName", l.path("productName").asText()).put("barcode", l.path("barcode").asText(null))
                    .put("quantityReceived", l.path("quantityReceived").decimalValue()).put("unitCost", l.path("unitCost").decimalValue())
                    .put("unitPrice", l.path("sellingPrice").decimalValue())
            })
        }
        return json(200, reply)
    }

    private fun settlementList(call: Call): Reply {
        val paid = call.query["bucket"] == "paid"
        val reply = mapper.createObjectNode().put("success", true)
        val list = reply.putArray("settlements")
        receiving.settlements.filter { (it.path("status").asText() in setOf("Paid", "Settled")) == paid }.forEach { s ->
            val lines = s.path("lines")
            list.addObject().put("consignmentSettlementId", s.path("consignmentSettlementId").asText()).put("no", s.path("no").asText())
                .put("supplierId", s.path("supplierId").asText()).put("supplierName", s.path("supplierName").asText())
                .put("status", s.path("status").asText()).put("openedAt", s.path("openedAt").asText()).put("closedAt", s.path("closedAt").asText(null))
                .put("lineCount", lines.size())
                .put("totalDeliveredQuantity", lines.fold(BigDecimal.ZERO) { t, l -> t + l.path("deliveredQuantity").decimalValue() })
                .put("totalPosSoldQuantity", lines.fold(BigDecimal.ZERO) { t, l -> t + l.path("posSoldQuantity").decimalValue() })
                .put("totalPayableAmount", s.path("totalPayableAmount").decimalValue())
        }
        return json(200, reply)
    }

    private fun settlementDetail(call: Call): Reply {
        val s = receiving.settlements.firstOrNull { sameId(it.path("consignmentSettlementId"), call.groups[0]) }
            ?: return json(404, mapper.createObjectNode().put("success", false).put("error", "No such settlement."))
        return json(200, mapper.createObjectNode().put("success", true).set<ObjectNode>("settlement", s))
    }

    private fun settlementPayment(call: Call): Reply {
        val s = receiving.settlements.firstOrNull { sameId(it.path("consignmentSettlementId"), call.groups[0]) }
            ?: return json(404, mapper.createObjectNode().put("success", false).put("error", "No such settlement."))
        val body = readJson(call)
        val payer = storeEmployees(call).firstOrNull { it.path("Pin").asText() == body.path("pin").asText() && !it.path("IsDiscontinued").asBoolean() }
        val refusal = when {
            payer == null -> "Wrong PIN."
            listOf("IsCashier", "IsSupervisor", "IsAdministrator").none { payer.path(it).asBoolean() } -> "${payer.path("Name").asText()} may not record payouts."
            s.path("status").asText() != "Approved" -> "Settlement ${s.path("no").asText()} is ${s.path("status").asText()}, not approved."
            else -> null
        }
        if (refusal != null) return json(422, mapper.createObjectNode().put("success", false).put("error", refusal))
        s.put("status", "Paid").put("paidBy", payer!!.path("Name").asText()).put("paymentMethod", body.path("method").asText())
            .put("paymentReference", body.path("referenceNo").asText(null)).put("paidAt", Instant.now().toString())
        return json(200, mapper.createObjectNode().put("success", true))
    }

    private fun createConsignmentProduct(call: Call): Reply {
        val boundary = call.headers["content-type"].orEmpty().substringAfter("boundary=", "").trim('"')
        val fields = HashMap<String, String>()
        var photo: Pair<String, Int>? = null
        String(call.body, Charsets.ISO_8859_1).split("--$boundary").forEach { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]+)\"").find(head)?.groupValues?.get(1) ?: return@forEach
            val value = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (file != null) photo = file to value.length else fields[name] = String(value.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        }
        val code = fields["code"].orEmpty().trim()
        if (receivingCatalog().any { answersTo(it, code) }) {
            return json(200, mapper.createObjectNode().put("success", false).put("errorCode", "CodeTaken").put("error", "Code $code is taken."))
        }
        val supplierId = fields["supplierId"].orEmpty()
        val row = receiving.vendorProduct(supplierId, fields["productId"].orEmpty(), code, fields["name"].orEmpty().trim(), fields["sellingPrice"] ?: "0")
            .put("Unit", fields["unit"]).put("Created", true)
        val imageStoreId = photo?.let { (file, size) -> "img-${row.path("ProductId").asText().take(8)}".also { receiving.photos += "$it $file ($size bytes)" } }
        return json(200, mapper.createObjectNode().put("success", true).put("imageStoreId", imageStoreId).set<ObjectNode>("product", receivable(row)))
    }

    private fun inboundShipments(call: Call): Reply {
        val reply = mapper.createObjectNode().put("success", true)
        // Only parcels still on the way: a received one is no longer inbound.
        reply.putArray("shipments").addAll(receiving.parcels.filter { it.path("status").asText() == "Expected" }.map { p ->
            p.deepCopy().apply {
                val expected = LocalDate.parse(p.path("expectedDate").asText())
                if (expected < LocalDate.now()) put("daysLate", expected.until(LocalDate.now()).days)
            }
        })
        return json(200, reply)
    }

    private fun markParcelReceived(parcel: ObjectNode, call: Call, body: JsonNode, condition: String, note: String?, employeeId: String?) {
        val receiver = storeEmployees(call).firstOrNull { sameId(it.path("EmployeeId"), employeeId) }?.path("Name")?.asText()
        parcel.put("status", "Received").put("condition", condition).put("conditionNote", note)
            .put("receivedBy", receiver ?: "This device").put("photoCount", parcel.path("photoCount").asInt() + body.path("photos").size())
    }

    private fun receiveParcel(call: Call): Reply {
        val parcel = receiving.parcels.firstOrNull { sameId(it.path("inboundShipmentId"), call.groups[0]) }
            ?: return json(404, mapper.createObjectNode().put("success", false).put("error", "No such parcel."))
        val body = readJson(call)
        markParcelReceived(parcel, call, body, body.path("condition").asText("Good"), body.path("note").asText(null), body.path("employeeId").asText(null))
        return json(200, mapper.createObjectNode().put("success", true).set<ObjectNode>("shipment", parcel))
    }

    private fun createAndReceiveParcel(call: Call): Reply {
        val body = readJson(call)
        val tracking = body.path("tracking").path("trackingNumber").asText("").trim()
        if (tracking.isEmpty()) return json(422, mapper.createObjectNode().put("success", false).put("error", "A tracking number is needed."))
        val parcel = mapper.createObjectNode().put("inboundShipmentId", UUID.randomUUID().toString()).put("no", receiving.next("IS"))
            .put("supplierName", body.path("sender").path("name").asText("")).put("carrier", body.path("carrier").asText(null))
            .put("trackingNumber", tracking).put("expectedDate", LocalDate.now().toString()).put("photoCount", 0)
        markParcelReceived(parcel, call, body, body.path("condition").asText("Good"), body.path("receiveNote").asText(null), body.path("changedByEmployeeId").asText(null))
        receiving.parcels += parcel
        return json(200, mapper.createObjectNode().put("success", true).set<ObjectNode>("shipment", parcel))
    }

    private fun session(id: String): ObjectNode? = receiving.sessions.firstOrNull { sameId(it.path("sessionId"), id) }

    private fun createCounterSession(call: Call): Reply {
        val body = readJson(call)
        val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
        val s = mapper.createObjectNode().put("sessionId", UUID.randomUUID().toString()).put("code", code)
            .put("counterUrl", "${call.baseUrl}/api/consignment-vendor/counter/$code").put("storeId", body.path("storeId").asText())
            .put("deviceLabel", body.path("deviceLabel").asText()).put("state", "Waiting")
            .put("expiresAt", Instant.now().plusSeconds(600).toString()).put("updatedAt", Instant.now().toString())
        receiving.sessions += s
        return json(200, s)
    }

    private fun counterSession(call: Call): Reply {
        val s = session(call.groups[0]) ?: return json(404, message("No such counter session."))
        if (s.path("state").asText() == "Waiting" && Instant.parse(s.path("expiresAt").asText()).isBefore(Instant.now())) s.put("state", "Expired")
        return json(200, s)
    }

    private fun cancelCounterSession(call: Call): Reply {
        val s = session(call.groups[0]) ?: return json(404, message("No such counter session."))
        if (s.path("state").asText() !in setOf("Sent", "Received")) s.put("state", "Cancelled").put("updatedAt", Instant.now().toString())
        return json(200, s)
    }

    private fun acceptCounterVendor(call: Call): Reply {
        val s = session(call.groups[0]) ?: return json(404, message("No such counter session."))
        if (s.path("state").asText() != "AwaitingAcceptance") return json(409, message("The session is ${s.path("state").asText()}."))
        val body = readJson(call)
        val share = BigDecimal(100) - body.path("shopKeepsPercent").decimalValue()
        val supplier = receiving.suppliers.firstOrNull { sameId(it.path("supplierId"), body.path("supplierId").asText("")) }
            ?: receiving.supplier(UUID.randomUUID().toString(), body.path("newSupplierName").asText(s.path("vendor").path("name").asText()).trim(), "V" + (receiving.suppliers.size + 1), share)
        supplier.put("consignment", true).put("vendorSharePercent", share).put("settlementCadence", body.path("settlementCadence").asText())
            .put("businessId", s.path("vendor").path("businessId").asText())
        val connection = mapper.createObjectNode().put("connectionId", UUID.randomUUID().toString())
            .put("vendorName", s.path("vendor").path("name").asText()).put("status", "Active").put("supplierId", supplier.path("supplierId").asText())
            .put("businessId", s.path("vendor").path("businessId").asText())
        receiving.connections += connection
        s.put("state", "Picking").put("connectionId", connection.path("connectionId").asText()).put("updatedAt", Instant.now().toString())
        (s.path("vendor") as ObjectNode).put("isNewToThisShop", false)
        return json(200, s)
    }

    /** The vendor's phone scans the counter QR code: a known vendor goes on to picking, a new one waits for staff. */
    private fun vendorScansCounter(call: Call): Reply {
        val s = receiving.sessions.firstOrNull { it.path("code").asText() == call.groups[0] && it.path("state").asText() == "Waiting" }
            ?: return json(404, message("This counter code is not open."))
        val businessId = UUID.nameUUIDFromBytes(counterVendor.toByteArray()).toString()
        val known = receiving.connections.firstOrNull { sameId(it.path("businessId"), businessId) }
        val vendor = s.putObject("vendor").put("businessId", businessId).put("name", counterVendor).put("isNewToThisShop", known == null)
            .put("ownerName", "Zainab Ahmad").put("phone", "+60 12-345 6789").put("regNo", "SA0123456-X").put("tin", "IG12345678090").put("productCount", 2)
        vendor.putArray("complianceWarnings")
        s.put("state", if (known == null) "AwaitingAcceptance" else "Picking").put("updatedAt", Instant.now().toString())
        known?.let { s.put("connectionId", it.path("connectionId").asText()) }
        return json(200, s)
    }

    /** The vendor sends what they picked: a connected delivery the counter opens. */
    private fun vendorSendsDelivery(call: Call): Reply {
        val s = receiving.sessions.firstOrNull { it.path("code").asText() == call.groups[0] && it.path("state").asText() == "Picking" }
            ?: return json(409, message("This counter session is not picking."))
        val connection = receiving.connections.first { sameId(it.path("connectionId"), s.path("connectionId").asText()) }
        val lines = readJson(call).path("lines").map { l ->
            receiving.vendorLine(l.path("sku").asText(), l.path("barcode").asText(null), l.path("name").asText(), l.path("unitName").asText("pcs"),
                l.path("sellingPrice").decimalValue(), l.path("quantity").decimalValue())
        }
        if (lines.isEmpty()) return json(422, message("Nothing picked."))
        val delivery = receiving.connectedDelivery(connection, lines)
        val total = lines.fold(BigDecimal.ZERO) { t, l -> t + l.path("declaredQuantity").decimalValue() }
        val preview = s.putObject("preview").put("lineCount", lines.size).put("totalQuantity", total).put("updatedAt", Instant.now().toString())
        preview.putArray("lines").addAll(lines.map {
            mapper.createObjectNode().put("vendorProductId", it.path("vendorProductId").asText()).put("sku", it.path("sku").asText())
                .put("name", it.path("name").asText()).put("unitName", it.path("unitName").asText()).put("quantity", it.path("declaredQuantity").decimalValue())
        })
        s.put("state", "Sent").put("updatedAt", Instant.now().toString()).putObject("delivery")
            .put("deliveryId", delivery.path("deliveryId").asText()).put("displayName", delivery.path("displayName").asText())
            .put("lineCount", lines.size).put("totalQuantity", total)
        return json(200, s)
    }

    private fun connections(call: Call): Reply {
        val storeId = state.storeIdOf(call.deviceId).toString()
        val reply = mapper.createObjectNode()
        reply.putArray("connections").addAll(receiving.connections.map { it.deepCopy().put("storeId", storeId) })
        return json(200, reply)
    }

    private fun connectedDeliveries(call: Call): Reply {
        val reply = mapper.createObjectNode().put("success", true)
        reply.putArray("deliveries").addAll(receiving.deliveries.filter { sameId(it.path("connectionId"), call.groups[0]) && it.path("status").asText() == "Issued" }.map { d ->
            d.deepCopy().apply {
                for (line in (get("lines") as com.fasterxml.jackson.databind.node.ArrayNode)) {
                    line as ObjectNode
                    val mapped = receiving.mappings.firstOrNull { sameId(it.path("vendorProductId"), line.path("vendorProductId").asText()) }
                    val hits = receivingCatalog().filter { p ->
                        (mapped != null && sameId(p.path("ProductId"), mapped.path("productId").asText())) ||
                            line.path("barcode").asText("").let { b -> b.isNotEmpty() && answersTo(p, b) }
                    }
                    line.putArray("suggestions").addAll(hits.map { p ->
                        mapper.createObjectNode().put("productId", p.path("ProductId").asText()).put("code", p.path("Code").asText())
                            .put("name", p.path("Name").asText()).put("sellingPrice", p.path("Selling").decimalValue())
                            .put("isConsignment", p.path("IsConsignment").asBoolean()).put("matchedOn", if (mapped != null) "Mapping" else "Barcode")
                    })
                    line.put("vendorBarcodeUnregistered", hits.isEmpty() && line.path("barcode").asText("").isNotEmpty())
                }
            }
        })
        return json(200, reply)
    }

    private fun connectedProducts(call: Call): Reply {
        val query = call.query["query"].orEmpty().trim()
        val reply = mapper.createObjectNode()
        reply.putArray("products").addAll(receivingCatalog().filter { row ->
            query.isNotEmpty() && listOf("Name", "Code", "Sku").any { row.path(it).asText("").contains(query, ignoreCase = true) }
        }.take(25).map { p ->
            mapper.createObjectNode().put("productId", p.path("ProductId").asText()).put("code", p.path("Code").asText())
                .put("barcode", p.path("Code").asText()).put("name", p.path("Name").asText()).put("category", p.path("Category").asText(null))
                .put("sellingPrice", p.path("Selling").decimalValue()).put("isConsignment", p.path("IsConsignment").asBoolean())
        })
        return json(200, reply)
    }

    private fun mapProduct(vendorProductId: String, revision: Long, product: JsonNode): ObjectNode {
        receiving.mappings.removeIf { sameId(it.path("vendorProductId"), vendorProductId) }
        return mapper.createObjectNode().put("productMappingId", UUID.randomUUID().toString()).put("vendorProductId", vendorProductId)
            .put("vendorProductRevision", revision).put("productId", product.path("ProductId").asText())
            .put("productCode", product.path("Code").asText()).put("productName", product.path("Name").asText())
            .also { receiving.mappings += it }
    }

    private fun connectedReceipt(call: Call): Reply {
        val body = readJson(call)
        val operation = body.path("operationId").asText()
        receiving.answers[operation]?.let { return it }
        val delivery = receiving.deliveries.firstOrNull { sameId(it.path("deliveryId"), body.path("deliveryId").asText()) }
            ?: return json(404, mapper.createObjectNode().put("success", false).put("error", "No such delivery."))
        if (delivery.path("status").asText() != "Issued" || delivery.path("deliveryRevisionId").asText() != body.path("deliveryRevisionId").asText()) {
            return json(409, mapper.createObjectNode().put("success", false).put("errorCode", "StaleDelivery").put("error", "The delivery changed or was already received."))
        }
        val connection = receiving.connections.first { sameId(it.path("connectionId"), delivery.path("connectionId").asText()) }
        val vendorId = connection.path("supplierId").asText(null)
        val reply = mapper.createObjectNode().put("success", true).put("receiptId", UUID.randomUUID().toString())
        val receiptLines = mapper.createArrayNode()
        val results = reply.putArray("lines")
        for (l in body.path("lines")) {
            val dl = delivery.path("lines").first { sameId(it.path("deliveryLineId"), l.path("deliveryLineId").asText()) }
            val draft = l.path("createProduct")
            val product = if (draft.isObject) {
                val code = draft.path("code").asText().ifBlank { dl.path("sku").asText() }
                receivingCatalog().firstOrNull { answersTo(it, code) }?.let {
                    return json(409, mapper.createObjectNode().put("success", false).put("errorCode", "BarcodeCollision").put("error", "Code $code is taken.")
                        .put("collisionBarcode", code).put("collisionProductCode", it.path("Code").asText()).put("collisionProductName", it.path("Name").asText()))
                }
                receiving.vendorProduct(vendorId ?: "", UUID.randomUUID().toString(), code, draft.path("name").asText(dl.path("name").asText()),
                    draft.path("sellingPrice").asText(dl.path("sellingPrice").asText("0"))).put("Created", true)
            } else {
                receivingCatalog().firstOrNull { sameId(it.path("ProductId"), l.path("productId").asText("")) }
                    ?: return json(422, mapper.createObjectNode().put("success", false).put("error", "Line ${dl.path("name").asText()} is not mapped."))
            }
            val mapping = mapProduct(dl.path("vendorProductId").asText(), dl.path("vendorProductRevision").asLong(), product)
            val accepted = l.path("acceptedQuantity").decimalValue()
            results.addObject().put("deliveryLineId", dl.path("deliveryLineId").asText()).put("acceptedQuantity", accepted)
                .put("productId", product.path("ProductId").asText()).put("productMappingId", mapping.path("productMappingId").asText())
                .put("stockMovementId", UUID.randomUUID().toString()).put("mappedVendorProductRevision", dl.path("vendorProductRevision").asLong())
                .put("retailerProductCode", product.path("Code").asText()).put("retailerProductName", product.path("Name").asText())
                .put("vendorUpdateAvailable", receiving.deliveries.flatMap { it.path("lines") }.any {
                    sameId(it.path("vendorProductId"), dl.path("vendorProductId").asText()) && it.path("vendorProductRevision").asLong() > dl.path("vendorProductRevision").asLong()
                })
            receiptLines.addObject().put("productId", product.path("ProductId").asText()).put("productCode", product.path("Code").asText())
                .put("productName", product.path("Name").asText()).put("quantityReceived", accepted).put("unitCost", BigDecimal.ZERO)
                .put("sellingPrice", product.path("Selling").decimalValue())
        }
        val grn = receiving.next("GR")
        val gr = mapper.createObjectNode().put("goodsReceivingId", UUID.randomUUID().toString()).put("no", grn)
            .put("supplierName", connection.path("vendorName").asText()).put("supplierId", vendorId).put("ownershipMode", "Consignment")
            .put("visitKind", "Connected").put("date", LocalDate.now().toString()).put("recordedAt", Instant.now().toString())
        gr.set<JsonNode>("lines", receiptLines)
        receiving.receipts[gr.path("goodsReceivingId").asText()] = gr
        delivery.put("status", "Received").put("receivedBy", body.path("receiverName").asText())
        receiving.sessions.filter { it.path("delivery").path("deliveryId").asText() == delivery.path("deliveryId").asText() }.forEach { it.put("state", "Received") }
        reply.put("goodsReceivingId", gr.path("goodsReceivingId").asText()).put("goodsReceivingNo", grn)
        return json(200, reply).also { receiving.answers[operation] = it }
    }

    private fun replaceMapping(call: Call): Reply {
        val body = readJson(call)
        val product = receivingCatalog().firstOrNull { sameId(it.path("ProductId"), body.path("productId").asText()) }
            ?: return json(404, mapper.createObjectNode().put("success", false).put("error", "No such product."))
        val previous = receiving.mappings.firstOrNull { sameId(it.path("vendorProductId"), body.path("vendorProductId").asText()) }
        val mapping = mapProduct(body.path("vendorProductId").asText(), previous?.path("vendorProductRevision")?.asLong() ?: 1L, product)
        return json(200, mapper.createObjectNode().put("success", true).set<ObjectNode>("mapping", mapping))
    }

    // ---- retail app orders: the store's app-order settings and the counter's handovers -----------
    //   GET  /api/lite/app-orders/settings?storeId   -> {StoreId, Enabled, ProductIds, Pickup, Delivery,
    //           CashAtPickup, SelfDelivery, HasQr, TakingOrders, PausedUntil, PauseMinutes}; a store
    //           starts with app orders off
    //   PUT  /api/lite/app-orders/settings?storeId   {Enabled, ProductIds, Pickup, Delivery, CashAtPickup,
    //           SelfDelivery?} -> settings; 409 {Reason: QrRequired} to turn on without cash at pickup
    //           while no payment QR is uploaded
    //   POST /api/lite/app-orders/qr?storeId         image bytes -> settings (HasQr)
    //   POST /api/lite/app-orders/till?storeId       {Open} -> settings; taking orders while on, the
    //           till open and not paused
    //   POST /api/lite/app-orders/pause|resume?storeId -> settings; a pause lasts PauseMinutes
    //   POST /api/lite/app-orders/orders/{id}/handover {ReceiptNo, Staff} -> the order request, its
    //           CounterReceiptNo set; a pickup order is Completed
    //   POST /api/lite/app-orders/orders/{id}/delivered -> 204; the order is Delivered

    //   POST   /api/fb/order-requests/{id}/proof     {Photo: base64} -> the order's Proof {PhotoId,
    //           TakenAt}; the order request (GET .../{id}) carries it
    //   DELETE /api/fb/order-requests/{id}/proof     -> 204; the Proof is dropped
    //   GET    /api/fb/order-requests/{id}/photos/{photoId} -> the photo's bytes

    /** Photos sent for orders (proof of delivery), by photo id. */
    private val orderPhotos = HashMap<String, ByteArray>()

    private fun saveDeliveryProof(call: Call): Reply {
        val order = orderRow(call.groups[0]) ?: return json(404, message("No order request ${call.groups[0]}."))
        val photo = runCatching { Base64.getDecoder().decode(readJson(call).path("Photo").asText("")) }.getOrNull()
        if (photo == null || photo.isEmpty()) return json(400, message("A photo is expected."))
        val id = UUID.randomUUID().toString()
        orderPhotos[id] = photo
        val proof = mapper.createObjectNode().put("PhotoId", id).put("TakenAt", OffsetDateTime.now().toString())
        order.set<JsonNode>("Proof", proof)
        return json(200, proof)
    }

    private fun removeDeliveryProof(call: Call): Reply {
        val order = orderRow(call.groups[0]) ?: return json(404, message("No order request ${call.groups[0]}."))
        order.remove("Proof")
        return noContent()
    }

    private fun orderPhoto(call: Call): Reply =
        orderPhotos[call.groups[1]]?.let { Reply(200, "image/jpeg", it) } ?: json(404, message("No photo ${call.groups[1]}."))

    /** App-order settings per store id, made on first read. */
    private val appOrderSettings = HashMap<String, ObjectNode>()

    private fun appOrderStore(call: Call): String =
        (call.query["storeId"]?.takeIf { it.isNotBlank() } ?: state.storeIdOf(call.deviceId)?.toString()).orEmpty().lowercase()

    private fun appOrderSettingsOf(storeId: String): ObjectNode = appOrderSettings.getOrPut(storeId) {
        mapper.createObjectNode().put("StoreId", storeId).put("Enabled", false).put("Pickup", true)
            .put("Delivery", false).put("CashAtPickup", true).put("SelfDelivery", false).put("HasQr", false)
            .put("TillOpen", false).put("PauseMinutes", 30).also { it.putArray("ProductIds"); it.putNull("PausedUntil") }
    }

    /** The settings as the counter reads them, TakingOrders worked out from the switches. */
    private fun appOrderView(settings: ObjectNode): Reply {
        val paused = settings.path("PausedUntil").asText("").takeIf { it.isNotBlank() && it != "null" }
            ?.let { OffsetDateTime.parse(it).isAfter(OffsetDateTime.now()) } ?: false
        if (!paused) settings.putNull("PausedUntil")
        settings.put("TakingOrders", settings.path("Enabled").asBoolean() && settings.path("TillOpen").asBoolean() && !paused)
        return json(200, settings)
    }

    private fun appOrderSettings(call: Call): Reply = appOrderView(appOrderSettingsOf(appOrderStore(call)))

    private fun saveAppOrderSettings(call: Call): Reply {
        val settings = appOrderSettingsOf(appOrderStore(call))
        val body = readJson(call)
        val cashAtPickup = body.path("CashAtPickup").asBoolean(settings.path("CashAtPickup").asBoolean())
        if (body.path("Enabled").asBoolean() && !cashAtPickup && !settings.path("HasQr").asBoolean()) {
            return json(409, message("Upload a payment QR first.").put("Reason", "QrRequired"))
        }
        for (key in listOf("Enabled", "Pickup", "Delivery", "SelfDelivery")) body.get(key)?.takeIf { it.isBoolean }?.let { settings.set<JsonNode>(key, it) }
        settings.put("CashAtPickup", cashAtPickup)
        body.get("ProductIds")?.takeIf { it.isArray }?.let { settings.set<JsonNode>("ProductIds", it) }
        return appOrderView(settings)
    }

    private fun appOrderSwitch(call: Call): Reply {
        val settings = appOrderSettingsOf(appOrderStore(call))
        when (call.groups[0]) {
            "qr" -> {
                if (call.body.isEmpty()) return json(400, message("An image is expected."))
                settings.put("HasQr", true)
            }
            "till" -> settings.put("TillOpen", readJson(call).path("Open").asBoolean())
            "pause" -> settings.put("PausedUntil", OffsetDateTime.now().plusMinutes(settings.path("PauseMinutes").asLong(30)).toString())
            "resume" -> settings.putNull("PausedUntil")
        }
        return appOrderView(settings)
    }

    private fun appOrderStep(call: Call): Reply {
        val order = orderRow(call.groups[0]) ?: return json(404, message("No order request ${call.groups[0]}."))
        val body = readJson(call)
        if (call.groups[1] == "delivered") {
            moveOrder(order, "Delivered", null)
            return noContent()
        }
        val receiptNo = body.path("ReceiptNo").asText("")
        if (receiptNo.isBlank()) return json(400, message("A receipt number is required.").put("Reason", "ReceiptNo"))
        val counterNo = order.path("CounterReceiptNo").asText("")
        if (counterNo.isNotBlank() && counterNo != receiptNo) return json(409, message("Handed over already.").put("Reason", "HandedOver"))
        order.put("CounterReceiptNo", receiptNo)
        if (order.path("Method").asText("") != "Delivery" && order.path("Status").asText("") != "Completed") {
            moveOrder(order, "Completed", body.path("Staff").asText(null))
        }
        return json(200, order)
    }

    // ---- the online shop's own pages (core/liteonline), the shop's country (core/posui/settings),
    // the market from the network (core/nativeauth) -------------------------------------------------
    //   PUT  /api/lite/online-shop/details {Description, Phone, AddressLine, HoursNote} -> the shop with
    //           them and DetailsSaved (the shop answer also carries Types, ShopPhotoUrl, Shopfront
    //           {HasPhoto, At} and, while one is open, Screening)
    //   GET  /api/lite/online-shop/types            -> {Types, Groups: [Food] (the shops are Fnb), Country}
    //   GET  /api/lite/online-shop/types/suggestions -> {Suggestions}: the types the shop's menu names
    //           (its dishes' names and groups)
    //   PUT  /api/lite/online-shop/types {Types}    -> as GET; 400 {Reason: TooManyTypes (over 5) |
    //           UnknownType | DuplicateType | TypeNotAllowed (mamak, minang in Thailand)}
    //   POST /api/lite/online-shop/logo|shop-photo  multipart photo -> {LogoUrl, ShopPhotoUrl}, the
    //           picture under a new URL; 400 {Reason: NotAnImage} for an empty one; DELETE -> the same
    //           without it. The sign-up's shops/logo|shop-photo put theirs up alike
    //   GET  /pictures/{storeId}/{name}.webp        -> the picture (no token, as the shop's web page reads it)
    //   POST /api/lite/online-shop/shopfront        multipart photo -> {Saved: true}; DELETE -> 204
    //   PUT  /api/lite/online-shop/screening {State (None | Review | Hold), MessageCode, Note, Items
    //           [productId], CanReply} (the back office's own: its reviewers open, change or close the
    //           shop's screening) -> the screening {State, CaseNo (given when it opens), MessageCode,
    //           Note, Items[{ProductId, Name}], CanReply}; 204 when it is closed (None, no MessageCode)
    //   POST /api/lite/online-shop/screening/reply {Text, Photo? (base64)} -> 204, kept with the
    //           screening; 409 {Reason: NoReply} unless the screening asks for a reply
    //   GET  /api/lite/shop/country                 -> {Country, Currency, PinCountry (the country of
    //           the shop's map pin, as the sign-up's country lookup finds it), Mismatch}
    //   POST /api/lite/shop/country {Country, OwnerPin} -> 204: the shop, its store (and time zone) and
    //           the tenant move to the country; 401 {Reason: WrongPin}; 400 {Reason: Country} unless MY or TH
    //   GET  /api/public/geo                        -> {Country} of the caller's network: the devices
    //           call from the shop's, so the tenant's country

    /** What the online shop's own pages keep for one store, beside its [LiteShop]. */
    class ShopPages {
        val details: ObjectNode = BackendState.MAPPER.createObjectNode()
        var detailsSaved = false
        var types: List<String> = emptyList()
        var shopPhotoUrl: String? = null
        var shopfront: ByteArray? = null
        var shopfrontAt: String? = null
        var screening: ObjectNode? = null
        val replies = ArrayList<String>()
    }

    /** By store id, as [liteShops]. */
    val shopPages = LinkedHashMap<String, ShopPages>()

    /** The pictures handed out, by their URL's path. */
    private val pictures = HashMap<String, ByteArray>()
    private var pictureCount = 0
    private var screeningCases = 0

    /** The shop types of the food group, by their catalog keys. */
    private val foodShopTypes = listOf(
        "nasilemak", "campur", "mamak", "minang", "thai", "noodles", "burger", "pizza", "chicken", "satay",
        "seafood", "western", "dessert", "bakery", "coffee", "drinks", "snacks", "otherfood",
    )

    private fun pagesOf(shop: LiteShop): ShopPages = shopPages.getOrPut(shop.storeId) { ShopPages() }

    /** The pages' fields of the shop answer, added to [node]. */
    private fun pagesJson(shop: LiteShop, node: ObjectNode) {
        val pages = pagesOf(shop)
        node.setAll<JsonNode>(pages.details.deepCopy())
        node.put("DetailsSaved", pages.detailsSaved).put("ShopPhotoUrl", pages.shopPhotoUrl)
        node.putArray("Types").also { a -> pages.types.forEach(a::add) }
        node.putObject("Shopfront").put("HasPhoto", pages.shopfront != null).put("At", pages.shopfrontAt)
        pages.screening?.let { node.set<JsonNode>("Screening", it.deepCopy()) }
    }

    private fun saveShopDetails(call: Call): Reply {
        val shop = liteShop(call)
        val body = readJson(call)
        val pages = pagesOf(shop)
        for (field in listOf("Description", "Phone", "AddressLine", "HoursNote")) pages.details.put(field, body.path(field).asText("").trim())
        pages.detailsSaved = true
        return json(200, shopJson(shop))
    }

    private fun typesJson(shop: LiteShop): ObjectNode {
        val node = mapper.createObjectNode().put("Country", shop.country)
        node.putArray("Types").also { a -> pagesOf(shop).types.forEach(a::add) }
        node.putArray("Groups").add("Food")
        return node
    }

    private fun shopTypes(call: Call): Reply = json(200, typesJson(liteShop(call)))

    private fun shopTypeSuggestions(call: Call): Reply {
        val named = menuItems(liteShop(call)).joinToString(" ") { it.path("Name").asText() + " " + it.path("Group").asText() }
            .lowercase().filter { it.isLetter() || it == ' ' }.replace(" ", "")
        val answer = mapper.createObjectNode()
        answer.putArray("Suggestions").also { a -> foodShopTypes.filter { it in named }.forEach(a::add) }
        return json(200, answer)
    }

    private fun saveShopTypes(call: Call): Reply {
        val shop = liteShop(call)
        val types = readJson(call).path("Types").map { it.asText("") }
        val refusal = when {
            types.size > 5 -> "TooManyTypes"
            types.any { it !in foodShopTypes } -> "UnknownType"
            types.distinct().size < types.size -> "DuplicateType"
            shop.country == "TH" && types.any { it == "mamak" || it == "minang" } -> "TypeNotAllowed"
            else -> null
        }
        if (refusal != null) return json(400, message("These types can't be saved.").put("Reason", refusal))
        pagesOf(shop).types = types
        return json(200, typesJson(shop))
    }

    /** The bytes of the multipart body's part named [name]; null when there is none or it is empty. */
    private fun filePart(call: Call, name: String): ByteArray? {
        val boundary = call.headers["content-type"].orEmpty().substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) return null
        val part = String(call.body, Charsets.ISO_8859_1).split("--$boundary")
            .firstOrNull { it.substringBefore("\r\n\r\n", "").contains("name=\"$name\"") } ?: return null
        return part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1).takeIf { it.isNotEmpty() }
    }

    /** Puts [photo] up as the shop's [kind] (logo or shop-photo) picture under a new URL, or takes it down. */
    private fun setPicture(shop: LiteShop, kind: String, photo: ByteArray?) {
        val pages = pagesOf(shop)
        (if (kind == "logo") shop.logoUrl else pages.shopPhotoUrl)?.let(pictures::remove)
        val url = photo?.let { "/pictures/${shop.storeId}/$kind-${++pictureCount}.webp".also { u -> pictures[u] = it } }
        if (kind == "logo") shop.logoUrl = url else pages.shopPhotoUrl = url
    }

    private fun picturesJson(shop: LiteShop): ObjectNode =
        mapper.createObjectNode().put("LogoUrl", shop.logoUrl).put("ShopPhotoUrl", pagesOf(shop).shopPhotoUrl)

    private fun shopPicture(call: Call): Reply {
        val shop = liteShop(call)
        val photo = if (call.method == "POST") {
            filePart(call, "photo") ?: return json(400, message("The picture is empty.").put("Reason", "NotAnImage"))
        } else {
            null
        }
        setPicture(shop, call.groups[0], photo)
        return json(200, picturesJson(shop))
    }

    private fun picture(call: Call): Reply =
        pictures[call.path]?.let { Reply(200, "image/webp", it) } ?: json(404, message("No picture ${call.path}."))

    private fun shopfront(call: Call): Reply {
        val pages = pagesOf(liteShop(call))
        if (call.method == "DELETE") {
            pages.shopfront = null
            pages.shopfrontAt = null
            return noContent()
        }
        pages.shopfront = filePart(call, "photo") ?: return json(400, message("The photo is empty.").put("Reason", "Photo"))
        pages.shopfrontAt = Instant.now().toString()
        return json(200, mapper.createObjectNode().put("Saved", true))
    }

    /** The back office's reviewers open, change or close the shop's screening. */
    private fun setScreening(call: Call): Reply {
        val shop = liteShop(call)
        val pages = pagesOf(shop)
        val body = readJson(call)
        val level = body.path("State").asText("None")
        val code = body.path("MessageCode").asText(null)
        if (level == "None" && code == null) {
            pages.screening = null
            return noContent()
        }
        val caseNo = pages.screening?.path("CaseNo")?.asText() ?: "MS-%04d".format(++screeningCases)
        val screening = mapper.createObjectNode().put("State", level).put("CaseNo", caseNo).put("MessageCode", code)
            .put("Note", body.path("Note").asText(null)).put("CanReply", body.path("CanReply").asBoolean())
        val dishes = menuItems(shop).associateBy { it.path("ProductId").asText().lowercase() }
        val items = screening.putArray("Items")
        for (id in body.path("Items")) {
            val dish = dishes[id.asText().lowercase()] ?: return json(404, message("No dish ${id.asText()}."))
            items.addObject().put("ProductId", dish.path("ProductId").asText()).put("Name", dish.path("Name").asText())
        }
        pages.screening = screening
        return json(200, screening)
    }

    private fun screeningReply(call: Call): Reply {
        val pages = pagesOf(liteShop(call))
        if (pages.screening?.path("CanReply")?.asBoolean() != true) return json(409, message("No reply is asked for.").put("Reason", "NoReply"))
        val body = readJson(call)
        val photo = body.path("Photo").asText("").let { if (it.isEmpty()) 0 else Base64.getDecoder().decode(it).size }
        pages.replies += body.path("Text").asText("") + if (photo > 0) " (photo, $photo bytes)" else ""
        return noContent()
    }

    /** The country of a map pin: Thailand's box, less Malaysia's north (the sign-up's country lookup). */
    private fun countryAt(lat: Double, lng: Double): String =
        if (lat in 5.6..20.5 && lng in 97.3..105.7 && !(lat < 6.7 && lng > 100.1)) "TH" else "MY"

    private fun shopCountry(call: Call): Reply {
        val shop = liteShop(call)
        val pin = shop.location.takeIf { it.path("Latitude").isNumber && it.path("Longitude").isNumber }
            ?.let { countryAt(it.path("Latitude").asDouble(), it.path("Longitude").asDouble()) }
        return json(
            200,
            mapper.createObjectNode().put("Country", shop.country).put("Currency", if (shop.country == "TH") "THB" else "MYR")
                .put("PinCountry", pin).put("Mismatch", pin != null && pin != shop.country),
        )
    }

    private fun moveShopCountry(call: Call): Reply {
        val body = readJson(call)
        ownerByPin(call, body.path("OwnerPin").asText("")) ?: return json(401, message("Wrong owner PIN.").put("Reason", "WrongPin"))
        val country = body.path("Country").asText("").uppercase()
        if (country != "MY" && country != "TH") return json(400, message("No shops in $country.").put("Reason", "Country"))
        val shop = liteShop(call)
        shop.country = country
        shop.location.put("Country", country)
        state.store(UUID.fromString(shop.storeId))?.let { store ->
            (store.path("Address") as? ObjectNode)?.put("Country", country)
            store.put("TimeZoneId", if (country == "TH") "Asia/Bangkok" else "Asia/Kuala_Lumpur")
        }
        state.organization.put("country", country)
        return noContent()
    }

    private fun geo(call: Call): Reply = json(200, mapper.createObjectNode().put("Country", state.organization.path("country").asText()))

    private fun pagesDump(): String = buildString {
        for ((id, p) in shopPages) {
            val shop = liteShops[id]
            appendLine("online shop pages ${shop?.name} ($id): country ${shop?.country}, details ${p.details}${if (p.detailsSaved) "" else " (not saved)"}, " +
                "types ${p.types}, logo ${shop?.logoUrl}, shop photo ${p.shopPhotoUrl}, shopfront ${p.shopfront?.let { "${it.size} bytes at ${p.shopfrontAt}" }}, " +
                "screening ${p.screening}, replies ${p.replies}")
        }
    }

    // ---- app-order receipts: the app orders of a day that were paid or handed over ---------------
    //   GET /api/lite/app-orders/receipts?storeId&date -> {value:[receipt]}, one per order request of the
    //           store placed that day whose payment is verified, or that a counter charged (CounterReceiptNo),
    //           or that is Completed or Delivered, and is not Cancelled or Rejected. At is when the payment
    //           was verified, else when it was handed over; PaymentType follows the order's PaymentMethod
    //           (none is cash) as the counters' own receipt does (QR by the tenant's country); FoodSen is
    //           the lines' total after tax in sen.

    private fun appOrderReceipts(call: Call): Reply {
        val storeId = call.query["storeId"] ?: state.storeIdOf(call.deviceId)?.toString()
        val date = call.query["date"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?: return json(400, message("A date (yyyy-MM-dd) is expected."))
        val handedOver = setOf("Completed", "Delivered")
        val rows = state.table("OrderRequest").filter { order ->
            val status = order.path("Status").asText("Pending")
            val paid = order.path("PaymentStatus").asText("") == "Verified" || order.path("CounterReceiptNo").asText("").isNotBlank()
            sameId(order.path("StoreId"), storeId) && order.path("Date").asText("") == date.toString() &&
                (status in handedOver || (paid && status !in setOf("Cancelled", "Rejected")))
        }
        val page = mapper.createObjectNode()
        val value = page.putArray("value")
        for (order in rows) {
            val delivery = isDeliveryOrder(order)
            val handover = order.path("StatusHistory").lastOrNull { it.path("To").asText() in handedOver }?.path("At")?.asText()
            val lines = order.get("Items")?.takeIf { it.isArray } ?: order.path("Lines")
            // A line without SubTotalAfterTax counts as the counters read it: quantity (1 when missing) x
            // unit price, less its discount, plus its tax unless the price includes it.
            val food = lines.fold(BigDecimal.ZERO) { sum, line ->
                sum + (line.get("SubTotalAfterTax")?.takeIf { it.isNumber }?.decimalValue()
                    ?: ((line.get("Quantity")?.decimalValue() ?: BigDecimal.ONE) * line.path("UnitPrice").decimalValue() - line.path("Discount").decimalValue() +
                        (if (line.path("PriceIncludesTax").asBoolean(false)) BigDecimal.ZERO else line.path("Tax").decimalValue())))
            }
            val type = when (order.path("PaymentMethod").asText("")) {
                "", "CashOnDelivery", "COD", "Cash", "CashAtPickup" -> if (delivery) "CashOnDelivery" else "CashAtPickup"
                "PromptPayQr", "PromptPay" -> "PromptPayQr"
                "DuitNowQr", "QR" -> if (state.organization.path("country").asText() == "TH") "PromptPayQr" else "DuitNowQr"
                else -> "BankTransfer"
            }
            value.addObject().put("OrderId", order.path("OrderRequestId").asText()).put("OrderNo", order.path("OrderNo").asText())
                .put("ReceiptNo", order.path("CounterReceiptNo").asText(""))
                .put("At", order.path("PaymentVerifiedAt").asText("").ifBlank { handover ?: order.path("OrderMade").asText() })
                .put("Method", if (delivery) "Delivery" else "Pickup").put("PaymentType", type)
                .put("Status", order.path("Status").asText()).put("FoodSen", food.movePointRight(2).toLong())
                .put("Channel", order.path("Channel").asText(""))
        }
        return json(200, page)
    }

    // ---- delivery asks: a customer asks whether the shop will deliver; the counter answers with a fee
    // and an ETA, or declines (core/fnbui/deliveryasks) -------------------------------------------
    //   POST /api/lite/delivery-asks                {StoreId, CustomerName, DropArea, DistanceKm, BasketSen}
    //           -> 201 the ask (a customer's app; no device token): Asking, to be answered within
    //           DELIVERY_ASK_SECONDS, SuggestedFeeSen by the store's delivery tariff; 404 for an unknown
    //           store; 400 {Reason: DistanceKm} without a distance
    //   GET  /api/lite/delivery-asks?storeId        -> [the store's asks, newest first] {Id, Status, CustomerName,
    //           DropArea, DistanceKm, BasketSen, Currency, AskedAt, AnswerBy, SecondsLeft, SuggestedFeeSen,
    //           FeeSen, EtaMinutes, AnsweredAt, QuoteUntil}; an ask not answered by AnswerBy is Expired
    //   POST /api/lite/delivery-asks/{id}/answer    {Deliver, FeeSen, EtaMinutes} -> the ask, Quoted (the quote
    //           stands DELIVERY_QUOTE_MINUTES) or Declined; 404 for an ask of another store; 409 {Reason:
    //           Expired | Answered} unless Asking; 400 {Reason: FeeTime} for a delivery without a fee of
    //           0..100000 sen and an ETA of 5..180 minutes

    private fun deliveryAskRow(id: String): ObjectNode? = state.table("DeliveryAsk").firstOrNull { sameId(it.path("Id"), id) }

    /** The ask as the counter reads it: an unanswered ask past its time turns Expired; SecondsLeft counts down. */
    private fun deliveryAskView(ask: ObjectNode): ObjectNode {
        val left = java.time.Duration.between(OffsetDateTime.now(), OffsetDateTime.parse(ask.path("AnswerBy").asText())).seconds
        if (ask.path("Status").asText() == "Asking" && left <= 0) ask.put("Status", "Expired")
        return ask.deepCopy().put("SecondsLeft", if (ask.path("Status").asText() == "Asking") left.coerceAtLeast(0) else 0)
    }

    private fun placeDeliveryAsk(call: Call): Reply {
        val body = readJson(call)
        val storeId = body.path("StoreId").asText("")
        val store = runCatching { state.store(UUID.fromString(storeId)) }.getOrNull() ?: return json(404, message("No store $storeId."))
        val km = body.path("DistanceKm").takeIf { it.isNumber }?.decimalValue()
        if (km == null || km.signum() < 0) return json(400, message("A distance is required.").put("Reason", "DistanceKm"))
        val delivery = deliveryJson(liteShopOf(store.path("StoreId").asText().lowercase()))
        val fee = delivery.path("Fee")
        val suggested = fee.path("BaseFee").decimalValue() + fee.path("PerKmFee").decimalValue() * (km - BigDecimal(fee.path("BaseKm").asInt())).max(BigDecimal.ZERO)
        val now = OffsetDateTime.now()
        val ask = mapper.createObjectNode().put("Id", UUID.randomUUID().toString()).put("StoreId", store.path("StoreId").asText())
            .put("Status", "Asking").put("CustomerName", body.path("CustomerName").asText("")).put("DropArea", body.path("DropArea").asText(null))
            .put("DistanceKm", km).put("BasketSen", body.path("BasketSen").asLong()).put("Currency", delivery.path("Currency").asText())
            .put("AskedAt", now.toString()).put("AnswerBy", now.plusSeconds(DELIVERY_ASK_SECONDS).toString())
            .put("SuggestedFeeSen", suggested.movePointRight(2).setScale(0, java.math.RoundingMode.HALF_UP).toInt())
        ask.putNull("FeeSen").putNull("EtaMinutes").putNull("AnsweredAt").putNull("QuoteUntil")
        state.table("DeliveryAsk") += ask
        return json(201, deliveryAskView(ask))
    }

    private fun deliveryAsks(call: Call): Reply {
        val storeId = call.query["storeId"]?.takeIf { it.isNotBlank() } ?: state.storeIdOf(call.deviceId)?.toString()
        val asks = state.table("DeliveryAsk").filter { sameId(it.path("StoreId"), storeId) }.asReversed()
        return json(200, mapper.createArrayNode().addAll(asks.map { deliveryAskView(it) }))
    }

    private fun answerDeliveryAsk(call: Call): Reply {
        val ask = deliveryAskRow(call.groups[0])?.takeIf { sameId(it.path("StoreId"), state.storeIdOf(call.deviceId)) }
            ?: return json(404, message("No delivery ask ${call.groups[0]}."))
        val status = deliveryAskView(ask).path("Status").asText()
        if (status != "Asking") return json(409, message("The ask is $status.").put("Reason", if (status == "Expired") "Expired" else "Answered"))
        val body = readJson(call)
        val now = OffsetDateTime.now()
        if (body.path("Deliver").asBoolean()) {
            val fee = body.path("FeeSen").takeIf { it.isInt }?.asInt()
            val eta = body.path("EtaMinutes").takeIf { it.isInt }?.asInt()
            if (fee == null || fee !in 0..100_000 || eta == null || eta !in 5..180) {
                return json(400, message("A fee and a delivery time are required.").put("Reason", "FeeTime"))
            }
            ask.put("Status", "Quoted").put("FeeSen", fee).put("EtaMinutes", eta).put("QuoteUntil", now.plusMinutes(DELIVERY_QUOTE_MINUTES).toString())
        } else {
            ask.put("Status", "Declined")
        }
        ask.put("AnsweredAt", now.toString())
        return json(200, deliveryAskView(ask))
    }

    // ---- the owner PIN's recovery: a code e-mailed to the owner, then a new PIN ------------------
    //   POST /api/lite/owner-pin/reset/start  {Language?} -> {challengeId, sentTo (masked), resendAfterSec,
    //           triesLeft}; the code "sent" is kept in sentCodes; 409 {reason: NoEmail} when the store's
    //           owner has no e-mail address
    //   POST /api/lite/owner-pin/reset/finish {ChallengeId, Code, NewPin} -> {reset: true}, the owner's
    //           PIN is the new one; 401 {reason: WrongCode, triesLeft}; 410 {reason: Expired} for an
    //           unknown or used-up challenge; 400 {reason: Pin} unless six digits; 409 {reason: PinWeak}
    //           for one digit repeated or a straight run

    //   PUT  /api/lite/delivery-pricing/kept  {Row: Reason, ...} (the back office's own switch) -> 204: the
    //           delivery rows named are kept by the back office (the device reads them Editable false
    //           and links to the back office instead); a null reason hands a row back

    private fun keepDeliveryRows(call: Call): Reply {
        val delivery = liteShop(call).delivery
        val rows = (delivery.get("Rows") as? ObjectNode) ?: delivery.putObject("Rows")
        readJson(call).fields().forEach { (row, reason) ->
            if (reason.isNull) rows.remove(row) else rows.putObject(row).put("Editable", false).put("Reason", reason.asText())
        }
        return noContent()
    }

    /** An owner-PIN recovery under way: whose PIN it changes and the tries left for its code. */
    private class PinReset(val owner: ObjectNode, var triesLeft: Int)

    private val pinResets = HashMap<String, PinReset>()

    private fun ownerPinReset(call: Call): Reply {
        val body = readJson(call)
        if (call.groups[0] == "start") {
            val owner = storeEmployees(call).firstOrNull { it.path("IsBackoffice").asBoolean() && !it.path("IsDiscontinued").asBoolean() }
                ?: return json(409, message("No owner.").put("reason", "NotAvailable"))
            val email = owner.path("Email").asText("").ifBlank { return json(409, message("No e-mail address.").put("reason", "NoEmail")) }
            val challengeId = UUID.randomUUID().toString()
            sentCodes[challengeId] = SentCode(email, "Email", "%06d".format(codeRandom.nextInt(1_000_000)))
            pinResets[challengeId] = PinReset(owner, 5)
            val masked = email.first() + "***" + email.substring(email.indexOf('@').coerceAtLeast(1))
            return json(200, mapper.createObjectNode().put("challengeId", challengeId).put("sentTo", masked)
                .put("resendAfterSec", 60).put("triesLeft", 5))
        }
        val challengeId = body.path("ChallengeId").asText("")
        val reset = pinResets[challengeId] ?: return json(410, message("This code has expired.").put("reason", "Expired"))
        if (sentCodes[challengeId]?.code != body.path("Code").asText("")) {
            reset.triesLeft -= 1
            if (reset.triesLeft <= 0) pinResets.remove(challengeId)
            return json(401, message("Wrong code.").put("reason", "WrongCode").put("triesLeft", reset.triesLeft))
        }
        val pin = body.path("NewPin").asText("")
        if (pin.length != 6 || pin.any { it !in '0'..'9' }) return json(400, message("Six digits.").put("reason", "Pin"))
        val steps = pin.zipWithNext { a, b -> b - a }.toSet()
        if (steps == setOf(0) || steps == setOf(1) || steps == setOf(-1)) return json(409, message("Too easy to guess.").put("reason", "PinWeak"))
        pinResets.remove(challengeId)
        reset.owner.put("Pin", pin)
        return json(200, mapper.createObjectNode().put("reset", true))
    }

    // ---- the owner's account by Google sign-in: the account proof, the link, a new owner PIN --------

    /** Google accounts signed in, by the account proof handed out for each. */
    private val accountProofs = HashMap<String, ObjectNode>()

    private fun googleSignIn(call: Call): Reply {
        val token = readJson(call).path("IdToken").asText("")
        val claims = runCatching { mapper.readTree(Base64.getUrlDecoder().decode(token.split('.')[1])) }.getOrNull()
        val subject = claims?.path("sub")?.asText("").orEmpty()
        if (subject.isBlank()) return json(401, message("Google sign-in failed.").put("Reason", "SignInFailed"))
        val proof = UUID.randomUUID().toString()
        accountProofs[proof] = mapper.createObjectNode().put("Subject", subject)
        return json(200, mapper.createObjectNode().put("AccountProof", proof))
    }

    private fun linkOwnerAccount(call: Call): Reply {
        val body = readJson(call)
        val account = accountProofs[body.path("AccountProof").asText("")]
            ?: return json(401, message("Sign in again.").put("Reason", "AccountProof"))
        ownerByPin(call, body.path("OwnerPin").asText("")) ?: return json(403, message("Wrong owner PIN.").put("Reason", "OwnerPin"))
        ownerAccounts[state.organization.path("accountNo").asText()] = account
        return noContent()
    }

    private fun resetOwnerPinByAccount(call: Call): Reply {
        val body = readJson(call)
        val account = accountProofs[body.path("AccountProof").asText("")]
        val linked = ownerAccounts[state.organization.path("accountNo").asText()]
        if (account == null || account.path("Subject") != linked?.path("Subject")) {
            return json(403, message("This account is not linked to the shop.").put("Reason", "NotLinked"))
        }
        val owner = storeEmployees(call).firstOrNull { it.path("IsBackoffice").asBoolean() && !it.path("IsDiscontinued").asBoolean() }
            ?: return json(409, message("No owner.").put("Reason", "NotAvailable"))
        val pin = body.path("NewPin").asText("")
        if (pin.length != 6 || pin.any { it !in '0'..'9' }) return json(400, message("Six digits.").put("Reason", "Pin"))
        val steps = pin.zipWithNext { a, b -> b - a }.toSet()
        if (steps == setOf(0) || steps == setOf(1) || steps == setOf(-1)) return json(409, message("Too easy to guess.").put("Reason", "PinWeak"))
        owner.put("Pin", pin)
        return noContent()
    }

    // ---- the customer's payment slip for an online order paid by transfer ------------------------
    //   POST /api/public/order-requests/{id}/payment-slip {PaymentMethod, ContentType, Image: base64}
    //           (what the online shop posts for a customer who paid by bank transfer or QR) -> 204; the
    //           slip is kept (GET .../{id}/payment-proof hands it to the counter), the order's
    //           PaymentMethod is set, PaymentStatus AwaitingConfirmation; 400 for no image

    private fun customerPaymentSlip(call: Call): Reply {
        val order = orderRow(call.groups[0]) ?: return json(404, message("No order request ${call.groups[0]}."))
        val body = readJson(call)
        val image = runCatching { Base64.getDecoder().decode(body.path("Image").asText("")) }.getOrNull()
        if (image == null || image.isEmpty()) return json(400, message("The slip image is empty."))
        val id = order.path("OrderRequestId").asText()
        paymentProofs[id.lowercase()] = body.path("ContentType").asText("image/png") to image
        order.put("PaymentMethod", body.path("PaymentMethod").asText("BankTransfer"))
        order.put("PaymentProofStoreId", id)
        order.put("PaymentStatus", "AwaitingConfirmation")
        return noContent()
    }

    // ---- app orders: proposed changes, problems, chat, running late ---------------------------
    // A proposal leaves the order Pending with Changes {Status Waiting, ProposedAt, RespondBy, Note,
    // Lines, NewFoodTotal}; the customer's accept drops the Cant lines, takes the swaps and accepts
    // the order, a decline cancels it. Problems are kept in the order's Problems, running-late notes
    // in its Late; chat messages beside the orders, the order's Chat {Unread, Threads} kept in step
    // (the customer's and rider's messages the shop has not read, by thread).

    /** How long the customer has to answer a proposal. */
    private val proposalMinutes = 5L

    private fun proposeChanges(call: Call): Reply {
        val order = orderRow(call.groups[0]) ?: return json(404, message("No order request ${call.groups[0]}."))
        val status = order.path("Status").asText("Pending")
        if (status != "Pending" || order.path("Changes").path("Status").asText("") == "Waiting") {
            return refusedStep("NotPending", "The order is $status; no changes can be proposed.")
        }
        val body = readJson(call)
        val decisions = body.path("Lines").takeIf { it.isArray } ?: return json(400, message("Lines are expected."))
        var total = BigDecimal.ZERO
        for (decision in decisions) {
            val line = order.path("Lines").firstOrNull { sameId(it.path("LineId"), decision.path("LineId").asText()) }
                ?: return json(400, message("No line ${decision.path("LineId").asText()} on the order."))
            val quantity = line.path("Quantity").decimalValue()
            total += when (decision.path("Decision").asText("Make")) {
                "Cant" -> BigDecimal.ZERO
                "Swap" -> decision.path("SwapUnitPrice").decimalValue() * quantity
                else -> line.get("SubTotalAfterTax")?.decimalValue() ?: (line.path("UnitPrice").decimalValue() * quantity)
            }
        }
        val now = OffsetDateTime.now()
        val changes = order.putObject("Changes").put("Status", "Waiting").put("ProposedAt", now.toString())
            .put("RespondBy", now.plusMinutes(proposalMinutes).toString()).put("NewFoodTotal", total)
        body.path("Note").takeIf { it.isTextual }?.let { changes.put("Note", it.asText()) }
        body.path("ReadyInMinutes").takeIf { it.isInt }?.let { changes.put("ReadyInMinutes", it.asInt()) }
        changes.set<JsonNode>("Lines", decisions.deepCopy())
        return noContent()
    }

    private fun answerChanges(call: Call): Reply {
        val order = orderRow(call.groups[0]) ?: return json(404, message("No order request ${call.groups[0]}."))
        val changes = order.get("Changes") as? ObjectNode
        if (changes?.path("Status")?.asText() != "Waiting") return refusedStep("NotWaiting", "No proposal waits on the customer.")
        val now = OffsetDateTime.now().toString()
        changes.put("RespondedAt", now)
        if (call.groups[1] == "decline") {
            changes.put("Status", "Declined")
            order.put("ResolutionReason", "CustomerDeclinedChanges")
            moveOrder(order, "Cancelled", null)
            return noContent()
        }
        changes.put("Status", "Accepted")
        val kept = mapper.createArrayNode()
        for (line in order.path("Lines")) {
            val decision = changes.path("Lines").firstOrNull { sameId(it.path("LineId"), line.path("LineId").asText()) }
            when (decision?.path("Decision")?.asText()) {
                "Cant" -> continue
                "Swap" -> (line as ObjectNode).put("ProductId", decision.path("SwapProductId").asText())
                    .put("ProductName", decision.path("SwapDescription").asText())
                    .put("UnitPrice", decision.path("SwapUnitPrice").decimalValue())
                    .also { if (it.has("SubTotalAfterTax")) it.put("SubTotalAfterTax", it.path("UnitPrice").decimalValue() * it.path("Quantity").decimalValue()) }
            }
            kept.add(line)
        }
        order.set<JsonNode>("Lines", kept)
        order.put("AcceptedAt", now)
        changes.path("ReadyInMinutes").takeIf { it.isInt }?.let { order.put("KitchenReadyInMinutes", it.asInt()) }
        moveOrder(order, "Accepted", null)
        return noContent()
    }

    private fun orderProblems(call: Call): Reply {
        val storeId = call.query["storeId"]?.takeIf { it.isNotBlank() } ?: state.storeIdOf(call.deviceId)?.toString()
        val open = call.query["open"] == "true"
        val rows = mapper.createArrayNode()
        for (order in state.table("OrderRequest").filter { sameId(it.path("StoreId"), storeId) }) {
            order.path("Problems").filter { !open || it.path("Status").asText() == "Open" }.forEach { rows.add(it) }
        }
        return json(200, rows)
    }

    private fun raiseProblem(call: Call): Reply {
        val order = orderRow(call.groups[0]) ?: return json(404, message("No order request ${call.groups[0]}."))
        val body = readJson(call)
        val kind = body.path("Kind").asText("")
        if (kind.isBlank()) return json(400, message("Kind is expected."))
        val problems = (order.get("Problems") as? ArrayNode) ?: order.putArray("Problems")
        val clientId = body.path("ClientId").asText("")
        // A resent problem (same ClientId) gets its first answer.
        problems.firstOrNull { clientId.isNotEmpty() && it.path("ClientId").asText() == clientId }?.let { return json(201, it) }
        val problem = problems.addObject().put("Id", UUID.randomUUID().toString())
            .put("OrderRequestId", order.path("OrderRequestId").asText()).put("Kind", kind).put("Status", "Open")
            .put("CreatedAt", OffsetDateTime.now().toString()).put("ClientId", clientId)
        for (field in listOf("Wish", "Text")) body.path(field).takeIf { it.isTextual }?.let { problem.put(field, it.asText()) }
        return json(201, problem)
    }

    private fun answerProblem(call: Call): Reply {
        val problem = state.table("OrderRequest").asSequence().flatMap { it.path("Problems").asSequence() }
            .firstOrNull { sameId(it.path("Id"), call.groups[0]) } as? ObjectNode
            ?: return json(404, message("No problem ${call.groups[0]}."))
        if (problem.path("Status").asText() != "Open") {
            return json(409, mapper.createObjectNode().put("Reason", "Closed").put("message", "The problem is already answered."))
        }
        val body = readJson(call)
        val now = OffsetDateTime.now().toString()
        problem.putObject("Answer").put("Action", body.path("Action").asText("")).put("Text", body.path("Text").asText("")).put("At", now)
        problem.put("Status", "Closed").put("ClosedAt", now)
        return json(200, problem)
    }

    /** Chat messages by order id, oldest first. */
    private val orderChats = HashMap<String, MutableList<ObjectNode>>()

    private fun chatOf(order: JsonNode): MutableList<ObjectNode> =
        orderChats.getOrPut(order.path("OrderRequestId").asText().lowercase()) { ArrayList() }

    private fun orderChat(call: Call): Reply {
        val order = orderRow(call.groups[0]) ?: return json(404, message("No order request ${call.groups[0]}."))
        val messages = chatOf(order).filter { it.path("Thread").asText() == call.query["thread"] }
        val after = call.query["after"]?.let { id -> messages.indexOfFirst { it.path("Id").asText() == id } } ?: -1
        return json(200, mapper.createArrayNode().addAll(messages.drop(after + 1)))
    }

    private fun sendChat(call: Call): Reply {
        val order = orderRow(call.groups[0]) ?: return json(404, message("No order request ${call.groups[0]}."))
        val body = readJson(call)
        val thread = body.path("Thread").asText("")
        if (thread !in setOf("CustomerShop", "CustomerRider", "ShopRider")) return json(400, message("Unknown thread $thread."))
        // The device's message is the shop's; the public path is the customer's (the rider's on the shop-rider thread).
        val sender = if (!call.path.startsWith("/api/public/")) "Shop" else if (thread == "ShopRider") "Rider" else "Customer"
        val messages = chatOf(order)
        val clientId = body.path("ClientId").asText("")
        messages.firstOrNull { clientId.isNotEmpty() && it.path("ClientId").asText() == clientId }?.let { return json(200, it) }
        val now = OffsetDateTime.now().toString()
        val sent = mapper.createObjectNode().put("Id", UUID.randomUUID().toString()).put("Thread", thread).put("Sender", sender)
            .put("ClientId", clientId).put("CreatedTimestamp", now)
        body.path("Text").asText("").takeIf { it.isNotBlank() }?.let { sent.put("Text", it) }
        body.path("QuickReplyKey").asText("").takeIf { it.isNotBlank() }?.let { sent.put("QuickReplyKey", it) }
        runCatching { Base64.getDecoder().decode(body.path("Photo").asText("")) }.getOrNull()?.takeIf { it.isNotEmpty() }?.let {
            val photoId = UUID.randomUUID().toString()
            orderPhotos[photoId] = it
            sent.put("PhotoId", photoId)
        }
        if (!sent.has("Text") && !sent.has("QuickReplyKey") && !sent.has("PhotoId")) return json(400, message("An empty message."))
        sent.putObject("ReadBy").put(sender, now)
        messages += sent
        chatCounts(order)
        return json(200, sent)
    }

    private fun readChat(call: Call): Reply {
        val order = orderRow(call.groups[0]) ?: return json(404, message("No order request ${call.groups[0]}."))
        val body = readJson(call)
        val messages = chatOf(order).filter { it.path("Thread").asText() == body.path("Thread").asText() }
        val upTo = messages.indexOfFirst { it.path("Id").asText() == body.path("UpTo").asText() }
        val now = OffsetDateTime.now().toString()
        messages.take(upTo + 1).map { it.get("ReadBy") as ObjectNode }.filter { !it.has("Shop") }.forEach { it.put("Shop", now) }
        return json(200, chatCounts(order))
    }

    /** The order's Chat: the messages the shop has not read, in all and by thread. */
    private fun chatCounts(order: ObjectNode): ObjectNode {
        val unread = chatOf(order).filter { !it.path("ReadBy").has("Shop") && it.path("Thread").asText() != "CustomerRider" }
        val chat = order.putObject("Chat").put("Unread", unread.size)
        val threads = chat.putObject("Threads")
        unread.groupingBy { it.path("Thread").asText() }.eachCount().forEach { (thread, count) -> threads.put(thread, count) }
        return chat
    }

    private fun runningLate(call: Call): Reply {
        val order = orderRow(call.groups[0]) ?: return json(404, message("No order request ${call.groups[0]}."))
        val body = readJson(call)
        val minutes = body.path("Minutes").asInt(0)
        if (minutes <= 0) return json(400, message("Minutes are expected."))
        val note = ((order.get("Late") as? ArrayNode) ?: order.putArray("Late")).addObject()
            .put("Reason", body.path("Reason").asText("")).put("Minutes", minutes).put("At", OffsetDateTime.now().toString())
        return json(200, note)
    }

    companion object {
        private const val RECENT_REQUESTS = 40

        /** Wrong terminal-inventory PINs in a row that lock a device out. */
        private const val PIN_LOCKOUT = 5

        /** A shelf count this far from the estimate goes to a supervisor. */
        private const val REVIEW_VARIANCE = 5

        /** SalesTillStatus.Closed on the wire. */
        private const val TILL_CLOSED = 2

        /** StockTakeStatus on the wire, by number; Submitted is the back office's own. */
        private val STOCK_TAKE_STATUS = listOf("Open", "Draft", "Submitted")
        private const val STOCK_TAKE_SUBMITTED = 2

        /** The DateOnly day number of 1970-01-01 (days since 0001-01-01). */
        private const val DAY_NUMBER_OF_EPOCH = 719_162L

        /** How long a counter has to answer a delivery ask, and how long its quote then stands. */
        private const val DELIVERY_ASK_SECONDS = 180L
        private const val DELIVERY_QUOTE_MINUTES = 15L

        private val SYNC_FIELDS = setOf("SyncStatus", "LastSyncDirection", "DrainedTimestamp", "LastSyncError")
        private val DATE_ONLY_FIELDS = setOf("ClosingDate", "ReplacesCountsFrom")
        private val DECIMAL_FIELDS = setOf(
            "Unit", "ExpectedUnit", "CountedUnit", "VarianceUnit", "CostPrice", "PhysicalCount",
            "MovedInSinceClose", "MovedOutSinceClose",
        )
        /** AppointmentStatus, AppointmentSource and PackageStatus names by their wire numbers. */
        private val APPOINTMENT_STATUS = listOf("Booked", "Confirmed", "CheckedIn", "InService", "Completed", "NoShow", "Cancelled")
        private val APPOINTMENT_SOURCE = listOf("WalkIn", "Phone", "Online", "Rebook")
        private val PACKAGE_STATUS = listOf("Active", "Exhausted", "Expired", "Cancelled")

        /**
         * Starts the stand-in on [port] of the loopback interface (0 picks a free one), seeded
         * from the classpath resource [seedResource]. [printerAddress] (host:port) fills the
         * seed's network printer addresses.
         */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0, seedResource: String = "/stubs/backend/seed.json", printerAddress: String? = null): BackendStandIn {
            val seed = BackendStandIn::class.java.getResourceAsStream(seedResource)
                ?.use { BackendState.MAPPER.readTree(it) }
                ?: error("Seed $seedResource is not on the classpath.")
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            server.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
            val standIn = BackendStandIn(server, BackendState(seed, printerAddress))
            server.createContext("/") { standIn.serve(it) }
            server.start()
            return standIn
        }

        /**
         * Standalone start: the back office and a loopback ESC/POS printer; prints the base URL,
         * the setup codes and the staff PINs, then serves until stopped. `--port N` fixes the port.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args.getOrNull(it + 1)?.toIntOrNull() } ?: 0
            val printer = EscPosRecorder.start()
            val standIn = start(port, printerAddress = printer.address)
            println("Back-office stand-in: ${standIn.baseUrl}")
            println("ESC/POS printer stand-in: ${printer.address}")
            println("Setup codes (setup link: ${standIn.baseUrl}/setup?code=CODE):")
            for (c in standIn.state.setupCodes.values) {
                val device = standIn.state.devices[c.deviceId]
                println("  ${c.code}  ${device?.path("TerminalMode")?.asText()?.padEnd(16)} ${device?.path("Name")?.asText()}")
            }
            println("Staff PINs:")
            for (e in standIn.state.table("Employee")) {
                val roles = listOf("IsCashier", "IsWaiter", "IsSupervisor", "IsAdministrator", "IsServiceProvider", "IsDiscontinued")
                    .filter { e.path(it).asBoolean() }.joinToString(" ") { it.removePrefix("Is").lowercase() }
                println("  ${e.path("Pin").asText()}  ${e.path("Name").asText().padEnd(16)} $roles")
            }
            Runtime.getRuntime().addShutdownHook(Thread { standIn.stop(); printer.stop() })
            Thread.currentThread().join()
        }
    }
}
