/*
 * Builds the device's SQLite store through SQLDelight. Two extension members on GarneVelDatabase's
 * class object hand out the schema and wrap a driver in GarneVelDatabaseImpl. That class extends
 * TransacterImpl and builds one query object per area, all on that same driver. Schema.create lays
 * down every table first and every index after, as plain execute calls in a fixed order, and
 * migrate runs nothing. Many tables keep a record's whole body in Json and lift out a few columns
 * only so SQL can filter, sort or enforce uniqueness on them. Upload state lives in Drained,
 * Uploaded or SyncStatus columns, and their defaults differ from table to table.
 */
package com.garnevel.core.data.db.data

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.garnevel.core.data.db.AddOnMirrorQueries
import com.garnevel.core.data.db.BuffetMirrorQueries
import com.garnevel.core.data.db.CancellationLogMirrorQueries
import com.garnevel.core.data.db.CashDrawerEventMirrorQueries
import com.garnevel.core.data.db.CashMovementMirrorQueries
import com.garnevel.core.data.db.CategoryMirrorQueries
import com.garnevel.core.data.db.CouponMirrorQueries
import com.garnevel.core.data.db.CustomerMirrorQueries
import com.garnevel.core.data.db.DiningTableMirrorQueries
import com.garnevel.core.data.db.EmployeeMirrorQueries
import com.garnevel.core.data.db.GoldMirrorQueries
import com.garnevel.core.data.db.JewelleryCustodyQueries
import com.garnevel.core.data.db.KitchenMirrorQueries
import com.garnevel.core.data.db.KitchenOrderMirrorQueries
import com.garnevel.core.data.db.LoyaltyEarnRuleMirrorQueries
import com.garnevel.core.data.db.LoyaltyProgramMirrorQueries
import com.garnevel.core.data.db.LoyaltyProgramPointMirrorQueries
import com.garnevel.core.data.db.OutboxQueries
import com.garnevel.core.data.db.ParkedTicketMirrorQueries
import com.garnevel.core.data.db.PassThroughBalancePhotoMirrorQueries
import com.garnevel.core.data.db.PassThroughProviderMirrorQueries
import com.garnevel.core.data.db.PaymentTypeMirrorQueries
import com.garnevel.core.data.db.PharmacyMirrorQueries
import com.garnevel.core.data.db.PosDeviceMirrorQueries
import com.garnevel.core.data.db.PricingMirrorQueries
import com.garnevel.core.data.db.ProductBarcodeMirrorQueries
import com.garnevel.core.data.db.ProductMirrorQueries
import com.garnevel.core.data.db.PromotionMirrorQueries
import com.garnevel.core.data.db.RedemptionMirrorQueries
import com.garnevel.core.data.db.ReturnPolicyMirrorQueries
import com.garnevel.core.data.db.ReturnsMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.data.db.SalesMirrorQueries
import com.garnevel.core.data.db.ServiceMirrorQueries
import com.garnevel.core.data.db.SettingMirrorQueries
import com.garnevel.core.data.db.ShoppingVoucherJournalQueries
import com.garnevel.core.data.db.StallDayMirrorQueries
import com.garnevel.core.data.db.StockTakeMirrorQueries
import com.garnevel.core.data.db.TableSessionMirrorQueries
import com.garnevel.core.data.db.TaxMirrorQueries
import com.garnevel.core.data.db.TillMirrorQueries
import com.garnevel.core.data.db.TillStockMirrorQueries
import com.garnevel.core.data.db.TyreMirrorQueries
import com.garnevel.core.data.db.UpsellMirrorQueries
import com.garnevel.core.data.db.VarianceMirrorQueries
import kotlin.Unit
import kotlin.reflect.KClass

/**
 * Exposes the schema through GarneVelDatabase::class without naming the implementation.
 */
internal val KClass<GarneVelDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = GarneVelDatabaseImpl.Schema

/**
 * Returns a new GarneVelDatabaseImpl over the given driver on every call. Nothing here creates or
 * checks tables, so the schema has to be on that driver already; otherwise the first query fails
 * on a missing table.
 */
internal fun KClass<GarneVelDatabase>.newInstance(driver: SqlDriver): GarneVelDatabase =
    GarneVelDatabaseImpl(driver)

/**
 * Implements GarneVelDatabase by pairing TransacterImpl, which supplies transaction and
 * transactionWithResult, with one query object per area. Every query object receives the same
 * driver, and TransacterImpl keeps the open transaction on that driver. Statements from different
 * query objects inside one transaction block therefore commit or roll back together.
 */
internal class GarneVelDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), GarneVelDatabase {
  // Every query property below is a val built in the constructor, not lazily. Constructing the
  // database builds all of them at once, and the same instances then serve every caller of this
  // database object.
  override val addOnMirrorQueries: AddOnMirrorQueries = AddOnMirrorQueries(driver)

  override val buffetMirrorQueries: BuffetMirrorQueries = BuffetMirrorQueries(driver)

  override val cancellationLogMirrorQueries: CancellationLogMirrorQueries =
      CancellationLogMirrorQueries(driver)

  override val cashDrawerEventMirrorQueries: CashDrawerEventMirrorQueries =
      CashDrawerEventMirrorQueries(driver)

  override val cashMovementMirrorQueries: CashMovementMirrorQueries =
      CashMovementMirrorQueries(driver)

  override val categoryMirrorQueries: CategoryMirrorQueries = CategoryMirrorQueries(driver)

  override val couponMirrorQueries: CouponMirrorQueries = CouponMirrorQueries(driver)

  override val customerMirrorQueries: CustomerMirrorQueries = CustomerMirrorQueries(driver)

  override val diningTableMirrorQueries: DiningTableMirrorQueries = DiningTableMirrorQueries(driver)

  override val employeeMirrorQueries: EmployeeMirrorQueries = EmployeeMirrorQueries(driver)

  override val goldMirrorQueries: GoldMirrorQueries = GoldMirrorQueries(driver)

  override val jewelleryCustodyQueries: JewelleryCustodyQueries = JewelleryCustodyQueries(driver)

  override val kitchenMirrorQueries: KitchenMirrorQueries = KitchenMirrorQueries(driver)

  override val kitchenOrderMirrorQueries: KitchenOrderMirrorQueries =
      KitchenOrderMirrorQueries(driver)

  override val loyaltyEarnRuleMirrorQueries: LoyaltyEarnRuleMirrorQueries =
      LoyaltyEarnRuleMirrorQueries(driver)

  override val loyaltyProgramMirrorQueries: LoyaltyProgramMirrorQueries =
      LoyaltyProgramMirrorQueries(driver)

  override val loyaltyProgramPointMirrorQueries: LoyaltyProgramPointMirrorQueries =
      LoyaltyProgramPointMirrorQueries(driver)

  override val outboxQueries: OutboxQueries = OutboxQueries(driver)

  override val parkedTicketMirrorQueries: ParkedTicketMirrorQueries =
      ParkedTicketMirrorQueries(driver)

  override val passThroughBalancePhotoMirrorQueries: PassThroughBalancePhotoMirrorQueries =
      PassThroughBalancePhotoMirrorQueries(driver)

  override val passThroughProviderMirrorQueries: PassThroughProviderMirrorQueries =
      PassThroughProviderMirrorQueries(driver)

  override val paymentTypeMirrorQueries: PaymentTypeMirrorQueries = PaymentTypeMirrorQueries(driver)

  override val pharmacyMirrorQueries: PharmacyMirrorQueries = PharmacyMirrorQueries(driver)

  override val posDeviceMirrorQueries: PosDeviceMirrorQueries = PosDeviceMirrorQueries(driver)

  override val pricingMirrorQueries: PricingMirrorQueries = PricingMirrorQueries(driver)

  override val productBarcodeMirrorQueries: ProductBarcodeMirrorQueries =
      ProductBarcodeMirrorQueries(driver)

  override val productMirrorQueries: ProductMirrorQueries = ProductMirrorQueries(driver)

  override val promotionMirrorQueries: PromotionMirrorQueries = PromotionMirrorQueries(driver)

  override val redemptionMirrorQueries: RedemptionMirrorQueries = RedemptionMirrorQueries(driver)

  override val returnPolicyMirrorQueries: ReturnPolicyMirrorQueries =
      ReturnPolicyMirrorQueries(driver)

  override val returnsMirrorQueries: ReturnsMirrorQueries = ReturnsMirrorQueries(driver)

  override val salesMirrorQueries: SalesMirrorQueries = SalesMirrorQueries(driver)

  override val serviceMirrorQueries: ServiceMirrorQueries = ServiceMirrorQueries(driver)

  override val settingMirrorQueries: SettingMirrorQueries = SettingMirrorQueries(driver)

  override val shoppingVoucherJournalQueries: ShoppingVoucherJournalQueries =
      ShoppingVoucherJournalQueries(driver)

  override val stallDayMirrorQueries: StallDayMirrorQueries = StallDayMirrorQueries(driver)

  override val stockTakeMirrorQueries: StockTakeMirrorQueries = StockTakeMirrorQueries(driver)

  override val tableSessionMirrorQueries: TableSessionMirrorQueries =
      TableSessionMirrorQueries(driver)

  override val taxMirrorQueries: TaxMirrorQueries = TaxMirrorQueries(driver)

  override val tillMirrorQueries: TillMirrorQueries = TillMirrorQueries(driver)

  override val tillStockMirrorQueries: TillStockMirrorQueries = TillStockMirrorQueries(driver)

  override val tyreMirrorQueries: TyreMirrorQueries = TyreMirrorQueries(driver)

  override val upsellMirrorQueries: UpsellMirrorQueries = UpsellMirrorQueries(driver)

  override val varianceMirrorQueries: VarianceMirrorQueries = VarianceMirrorQueries(driver)

  // Describes schema version 1 for a driver: create builds a fresh database and migrate is the
  // hook for version steps. Being an object, it is one shared instance, reachable as
  // GarneVelDatabase::class.schema without naming this class.
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Fixed at 1, the only version create builds. A driver that stores the schema version records
    // this number after create and passes it as newVersion to migrate.
    override val version: Long
      get() = 1

    // Executes the statements one by one in source order, with no transaction of its own; if one
    // fails, the tables already made stay unless the caller wrapped the call in a transaction. The
    // tables carry no IF NOT EXISTS, so the target must be empty: a second run throws at the first
    // CREATE TABLE. In each execute, the null identifier means the driver does not cache the
    // statement, and 0 says that no parameters are bound.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // trimMargin removes everything up to and including each leading '|', so the SQL reaches
      // SQLite without the Kotlin indentation. Code is nullable and has no index, so a lookup by
      // it reads the whole table.
      driver.execute(null,
          """CREATE TABLE AddOnMirror (
              |    AddOnId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    Code TEXT
              |)""".trimMargin(), 0)
      // A package inserted without SortOrder or IsActive comes out active with order 0, so it
      // shows among active packages at the head of an ascending sort. The buffetpackage_active
      // index leads with IsActive, so a filter on IsActive that orders by SortOrder reads rows
      // already in order.
      driver.execute(null,
          """CREATE TABLE BuffetPackageMirror (
              |    BuffetPackageId TEXT NOT NULL PRIMARY KEY,
              |    Code TEXT NOT NULL,
              |    Json TEXT NOT NULL,
              |    SortOrder INTEGER NOT NULL DEFAULT 0,
              |    IsActive INTEGER NOT NULL DEFAULT 1
              |)""".trimMargin(), 0)
      // Same shape, defaults and (IsActive, SortOrder) index as BuffetPackageMirror; a category
      // inserted with neither column counts as active with order 0.
      driver.execute(null,
          """CREATE TABLE BuffetGuestCategoryMirror (
              |    BuffetGuestCategoryId TEXT NOT NULL PRIMARY KEY,
              |    Code TEXT NOT NULL,
              |    Json TEXT NOT NULL,
              |    SortOrder INTEGER NOT NULL DEFAULT 0,
              |    IsActive INTEGER NOT NULL DEFAULT 1
              |)""".trimMargin(), 0)
      // Both ids are plain TEXT with no FOREIGN KEY, so a rule can name a package or guest
      // category that has no row, and removing a package leaves its rules in place. Only
      // BuffetPackageId is indexed, so a lookup by guest category alone scans.
      driver.execute(null,
          """CREATE TABLE BuffetPricingRuleMirror (
              |    BuffetPricingRuleId TEXT NOT NULL PRIMARY KEY,
              |    BuffetPackageId TEXT NOT NULL,
              |    BuffetGuestCategoryId TEXT NOT NULL,
              |    Json TEXT NOT NULL
              |)""".trimMargin(), 0)
      // HolidayDate is TEXT, and buffetholiday_date orders it by string comparison, which matches
      // calendar order only while every value uses one fixed-width form. StoreId is not in the
      // index, so a per-store filter runs over the rows that a date lookup returns.
      driver.execute(null,
          """CREATE TABLE BuffetHolidayMirror (
              |    BuffetHolidayId TEXT NOT NULL PRIMARY KEY,
              |    HolidayDate TEXT NOT NULL,
              |    StoreId TEXT NOT NULL,
              |    Json TEXT NOT NULL
              |)""".trimMargin(), 0)
      // StoreId, QueueDate and No together must be unique (queueticket_no). One number can repeat
      // on another day or at another store, but not twice in one store's day. Drained starts at 0
      // and TicketId may be null; each of the two has an index of its own.
      driver.execute(null,
          """CREATE TABLE QueueTicketMirror (
              |    QueueTicketId TEXT NOT NULL PRIMARY KEY,
              |    StoreId TEXT NOT NULL,
              |    -- The business day, stored as ISO text so the daily max scan is a plain range read.
              |    QueueDate TEXT NOT NULL,
              |    No TEXT NOT NULL,
              |    TicketId TEXT,
              |    Json TEXT NOT NULL,
              |    Drained INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // Quantity, UnitPrice and Amount are TEXT, so SQL ordering or comparison on them is by
      // string: '10' sorts before '9'. CashierId and SalesTillId are required, while every name
      // column is optional. A new row has Drained 0, and cancellationlog_drained leads with
      // Drained and then LogTs, so picking drained rows oldest first reads the index in order.
      driver.execute(null,
          """CREATE TABLE CancellationLogMirror (
              |    CancellationLogId TEXT NOT NULL PRIMARY KEY,
              |    Action TEXT NOT NULL,
              |    TicketId TEXT,
              |    TicketNo TEXT,
              |    LineItemId TEXT,
              |    ProductId TEXT,
              |    ProductName TEXT,
              |    Quantity TEXT,
              |    UnitPrice TEXT,
              |    Amount TEXT,
              |    Reason TEXT,
              |    CashierId TEXT NOT NULL,
              |    CashierName TEXT,
              |    SupervisorId TEXT,
              |    SupervisorName TEXT,
              |    SalesTillId TEXT NOT NULL,
              |    DeviceId TEXT,
              |    StoreId TEXT,
              |    DurationSeconds INTEGER,
              |    LogTs TEXT NOT NULL,
              |    Drained INTEGER NOT NULL DEFAULT 0,
              |    -- The fixed reason chip of a sent-line cancel (docs/fnb/cancelled-lines-contract.md); null before 18 Oct 2026.
              |    ReasonCode TEXT,
              |    -- The second employee who confirmed it (pos.cancel-item.require-witness); null when not asked.
              |    WitnessId TEXT,
              |    WitnessName TEXT
              |)""".trimMargin(), 0)
      // UNIQUE (AccountNo, SalesTillId, OperationId) makes a second insert of the same operation
      // on the same till and account fail instead of adding a row; the same OperationId on another
      // till is allowed. Revision has no default and must be given, while UploadedRevision starts
      // at 0, so a fresh row with Revision 1 differs from it until it is updated. Both indexes on
      // this table use IF NOT EXISTS.
      driver.execute(null,
          """CREATE TABLE CashDrawerEventMirror (
              |    CashDrawerEventId TEXT NOT NULL PRIMARY KEY,
              |    AccountNo TEXT NOT NULL,
              |    StoreId TEXT NOT NULL,
              |    DeviceId TEXT NOT NULL,
              |    SalesTillId TEXT NOT NULL,
              |    CashierId TEXT NOT NULL,
              |    ApprovedById TEXT,
              |    Trigger TEXT NOT NULL,
              |    OperationId TEXT NOT NULL,
              |    ReasonCode TEXT,
              |    Note TEXT,
              |    RequestedAt TEXT NOT NULL,
              |    HardwareTarget TEXT NOT NULL,
              |    CommandAcceptedAt TEXT,
              |    OpenedAt TEXT,
              |    ClosedAt TEXT,
              |    ClosureConfirmation TEXT,
              |    Outcome TEXT NOT NULL,
              |    Error TEXT,
              |    Revision INTEGER NOT NULL,
              |    CommandOutcome TEXT,
              |    UploadedRevision INTEGER NOT NULL DEFAULT 0,
              |    UNIQUE (AccountNo, SalesTillId, OperationId)
              |)""".trimMargin(), 0)
      // Amount is TEXT, so it keeps its digits exactly but sorts as a string. MovementDay is
      // stored beside MovementTs rather than derived, so the writer keeps the two consistent.
      // Three indexes back this table: (Drained, MovementTs), SalesTillId and HasPendingPhotos.
      driver.execute(null,
          """CREATE TABLE CashMovementMirror (
              |    CashMovementId TEXT NOT NULL PRIMARY KEY,
              |    SalesTillId TEXT NOT NULL,
              |    MovementType TEXT NOT NULL,
              |    Amount TEXT NOT NULL,
              |    Note TEXT,
              |    MovementTs TEXT NOT NULL,
              |    MovementDay TEXT NOT NULL,
              |    PerformedById TEXT,
              |    PerformedByName TEXT,
              |    Drained INTEGER NOT NULL DEFAULT 0,
              |    Category TEXT,
              |    Title TEXT,
              |    ReferenceNo TEXT,
              |    AttachmentsJson TEXT,
              |    -- 1 while any attachment still lacks a StoreId. An explicit flag rather than a LIKE over
              |    -- AttachmentsJson: the pattern would need a literal ':', which SQLDelight parses as the start of a
              |    -- named parameter, and a flag is indexable where a leading-wildcard LIKE never is.
              |    HasPendingPhotos INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // Name is nullable and indexed through category_name. IsDiscontinued is not in that index,
      // so hiding discontinued categories is a filter over the matched rows.
      driver.execute(null,
          """CREATE TABLE CategoryMirror (
              |    CategoryId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    Name TEXT,
              |    IsDiscontinued INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // Code is indexed by coupon_code but is not unique, so two coupon rows may share one code
      // and a lookup by code can return both.
      driver.execute(null,
          """CREATE TABLE CouponMirror (
              |    CouponId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    Code TEXT
              |)""".trimMargin(), 0)
      // Only Name and No are indexed (customer_name, customer_no). Telephone, IcNumber, NationalId
      // and PassportNumber have no index, so a lookup on any of them reads every customer row.
      // None of these columns is unique, so one telephone can appear on several rows.
      driver.execute(null,
          """CREATE TABLE CustomerMirror (
              |    CustomerId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    Name TEXT,
              |    Telephone TEXT,
              |    Tier TEXT,
              |    MembershipTier TEXT,
              |    -- Identity documents, for the pharmacy patient lookup. A patient is far more likely to hand
              |    -- over an IC than to remember the phone number they registered with.
              |    IcNumber TEXT,
              |    -- The Thai national ID and the passport, beside the MyKad. A Thai patient's document lives in
              |    -- Customer.NationalId, so a lookup on IcNumber alone never found anyone at a Thai counter.
              |    NationalId TEXT,
              |    PassportNumber TEXT,
              |    -- The member number the back office prints on the card. Promoted out of Json because a scanned
              |    -- card resolves to nothing without it: the counter could search only Name and Telephone, so the
              |    -- one identifier a member actually carries was the one it could not look up.
              |    No TEXT,
              |    -- A member deactivated in the back office (C# Customer.IsDiscontinued). Kept on the device for
              |    -- history and the duplicate-telephone check, hidden from every lookup a cashier can attach from.
              |    -- Promoted out of Json because SQLDelight's dialect rejects json_extract.
              |    IsDiscontinued INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // diningtable_store covers (StoreId, IsDiscontinued), so listing a store's tables that are
      // not discontinued is answered from that index. Seating is a nullable INTEGER; a row that
      // omits it reads back as null, not 0.
      driver.execute(null,
          """CREATE TABLE DiningTableMirror (
              |    DiningTableId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    StoreId TEXT,
              |    No TEXT,
              |    Location TEXT,
              |    Seating INTEGER,
              |    IsDiscontinued INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // Pin is indexed by employee_pin but is not unique, so two employees can hold the same value
      // and a lookup by PIN can return more than one row.
      driver.execute(null,
          """CREATE TABLE EmployeeMirror (
              |    EmployeeId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    Name TEXT,
              |    Pin TEXT
              |)""".trimMargin(), 0)
      // Nothing here is unique, so several rates can exist for one Date and PurityCode.
      // goldrate_date_purity finds them, and QuotedAt, which is not in the index, then tells them
      // apart. StoreId may be null.
      driver.execute(null,
          """CREATE TABLE GoldRateMirror (
              |    GoldRateId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    Date TEXT NOT NULL,
              |    PurityCode TEXT NOT NULL,
              |    StoreId TEXT,
              |    -- Orders same-day revisions: a shop may re-quote intraday and the latest wins.
              |    QuotedAt TEXT,
              |    IsDiscontinued INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // A new row starts with SyncStatus 'PendingPush' and LastSyncDirection 'None' unless the
      // insert names them. TotalAmount is TEXT. goldbuyback_till_date serves a till's buy-backs by
      // Date, and goldbuyback_syncstatus finds rows by SyncStatus.
      driver.execute(null,
          """CREATE TABLE GoldBuyBackMirror (
              |    GoldBuyBackId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    No TEXT,
              |    Date TEXT,
              |    SalesTillId TEXT,
              |    Status TEXT,
              |    TotalAmount TEXT,
              |    Timestamp TEXT,
              |    SyncStatus TEXT NOT NULL DEFAULT 'PendingPush',
              |    LastSyncDirection TEXT NOT NULL DEFAULT 'None',
              |    DrainedTimestamp TEXT,
              |    LastSyncError TEXT
              |)""".trimMargin(), 0)
      // StoreId defaults to '' rather than null, and Uploaded and Attempts start at 0.
      // goldbuybackphoto_pending orders by (Uploaded, CreatedAt); CreatedAt is TEXT, so that order
      // follows time only while every value is written in one fixed-width format.
      driver.execute(null,
          """CREATE TABLE GoldBuyBackPhotoMirror (
              |    PhotoId TEXT NOT NULL PRIMARY KEY,
              |    GoldBuyBackId TEXT NOT NULL,
              |    Kind TEXT NOT NULL,
              |    LocalPath TEXT,
              |    StoreId TEXT NOT NULL DEFAULT '',
              |    Uploaded INTEGER NOT NULL DEFAULT 0,
              |    Attempts INTEGER NOT NULL DEFAULT 0,
              |    LastError TEXT,
              |    CreatedAt TEXT NOT NULL
              |)""".trimMargin(), 0)
      // Every amount column is TEXT with default '0', so a row that omits them reads back as the
      // string '0'. Seq starts at 0 and Version at 1. GoldBuyBackId is unique through
      // tradein_alloc_buyback, and DraftId and State carry the other two indexes.
      driver.execute(null,
          """CREATE TABLE TradeInAllocation (
              |    AllocationId TEXT NOT NULL PRIMARY KEY,
              |    GoldBuyBackId TEXT NOT NULL,
              |    BuyBackNo TEXT NOT NULL DEFAULT '',
              |    DraftId TEXT,
              |    CustomerId TEXT,
              |    OwnerCashierId TEXT,
              |    OwnerCashierName TEXT,
              |    TerminalId TEXT,
              |    Value TEXT NOT NULL,
              |    NetWeightGrams TEXT NOT NULL DEFAULT '0',
              |    Applied TEXT NOT NULL DEFAULT '0',
              |    Payout TEXT NOT NULL DEFAULT '0',
              |    PayoutMethod TEXT,
              |    PayoutReference TEXT,
              |    Retained TEXT NOT NULL DEFAULT '0',
              |    State TEXT NOT NULL,
              |    OperationId TEXT,
              |    TicketId TEXT,
              |    Seq INTEGER NOT NULL DEFAULT 0,
              |    Version INTEGER NOT NULL DEFAULT 1,
              |    Note TEXT,
              |    UpdatedAt TEXT NOT NULL
              |)""".trimMargin(), 0)
      // Every column except ProductId, ReleasedAt and ReleaseReason must be given. Both indexes
      // end in ReleasedAt, so a lookup of one piece's or one product's leases can also filter on
      // ReleasedAt, such as IS NULL, from the index.
      driver.execute(null,
          """CREATE TABLE PieceLeaseMirror (
              |    LeaseId TEXT NOT NULL PRIMARY KEY,
              |    PieceId TEXT NOT NULL,
              |    ProductId TEXT,
              |    GrantedAt TEXT NOT NULL,
              |    GrantedElapsedMillis INTEGER NOT NULL,
              |    BootId TEXT NOT NULL,
              |    DurationSeconds INTEGER NOT NULL,
              |    ReleasedAt TEXT,
              |    ReleaseReason TEXT
              |)""".trimMargin(), 0)
      // kitchen_store_type serves lookups by StoreId and KitchenType. PrinterDeviceId and
      // IsDiscontinued are outside it, so filtering on them runs over the matched rows.
      driver.execute(null,
          """CREATE TABLE KitchenMirror (
              |    KitchenId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    StoreId TEXT,
              |    KitchenType TEXT,
              |    PrinterDeviceId TEXT,
              |    IsDiscontinued INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // A new order starts with Drained 0. kitchenorder_drained orders by (Drained, CreatedAt), so
      // undrained orders can be read oldest first straight from the index, with CreatedAt compared
      // as text.
      driver.execute(null,
          """CREATE TABLE KitchenOrderMirror (
              |    KitchenOrderId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    CreatedAt TEXT NOT NULL,
              |    Drained INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // Only the Json body and IsDiscontinued, with no index, so every read of these rules scans
      // the table.
      driver.execute(null,
          """CREATE TABLE LoyaltyEarnRuleMirror (
              |    LoyaltyEarnRuleId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    IsDiscontinued INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // Same shape as LoyaltyEarnRuleMirror: the id, the body and IsDiscontinued, with no index.
      driver.execute(null,
          """CREATE TABLE LoyaltyProgramMirror (
              |    LoyaltyProgramId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    IsDiscontinued INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // TicketId defaults to '' rather than null, so every point row without a ticket shares one
      // key in IX_LoyaltyProgramPointMirror_Ticket, and a lookup by '' returns all of them.
      driver.execute(null,
          """CREATE TABLE LoyaltyProgramPointMirror (
              |    LoyaltyProgramPointId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    TicketId TEXT NOT NULL DEFAULT ''
              |)""".trimMargin(), 0)
      // AUTOINCREMENT makes SQLite hand out ever-increasing ids and never reuse one, even after
      // the newest rows are deleted. When inserts leave the id to SQLite, ordering by
      // BrokeredMessageId follows insert order. Attempts starts at 0. Status, Processed and
      // LastAttemptAt have no index, so picking out messages by any of them reads the whole table.
      driver.execute(null,
          """CREATE TABLE BrokeredMessage (
              |    BrokeredMessageId INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
              |    Subscriber TEXT,
              |    Operation TEXT,
              |    Entity TEXT,
              |    RoutingKey TEXT,
              |    Status TEXT,
              |    EntityId TEXT,
              |    Timestamp TEXT NOT NULL,
              |    Processed TEXT,
              |    Attempts INTEGER NOT NULL DEFAULT 0,
              |    LastError TEXT,
              |    -- When the last failed push happened. Attempts alone says "3170", not "still failing as of ten
              |    -- minutes ago" -- and the difference is whether the queue is jammed NOW or was jammed last week
              |    -- and has since been left behind by a re-provision. Added after the C# column shape; devices
              |    -- upgraded from an older build get it from MirrorSchemaPatch.
              |    LastAttemptAt TEXT
              |)""".trimMargin(), 0)
      // Total is TEXT and ItemCount a required INTEGER. SavedAt is an INTEGER while DroppedOffAt
      // and PromisedAt are TEXT; comparing them in SQL compares a number with a string, and SQLite
      // ranks every INTEGER below every TEXT. No column besides the key is indexed, so filtering
      // by JobStatus or finding an order by QueueNo reads every held ticket.
      driver.execute(null,
          """CREATE TABLE ParkedTicketMirror (
              |    ParkedTicketId TEXT NOT NULL PRIMARY KEY,
              |    Name TEXT NOT NULL,
              |    LinesJson TEXT NOT NULL,
              |    ItemCount INTEGER NOT NULL,
              |    Total TEXT NOT NULL,
              |    SavedAt INTEGER NOT NULL,
              |    -- Workshop job board (tyre counter). Columns rather than fields inside LinesJson because the
              |    -- board FILTERS and COUNTS by status, and decoding every blob to draw three pills would make the
              |    -- counter's own held list the slowest thing on the screen.
              |    -- NULL = a job held before job status existed; every reader coalesces it to Quoted, so the car
              |    -- on the ramp appears under a filter instead of vanishing from all three.
              |    JobStatus TEXT,
              |    VehiclePlateNo TEXT,
              |    -- Workshop job clock while the car is still in the bay. Columns, not fields inside LinesJson,
              |    -- for the same reason as JobStatus: the board sorts by promise and marks the overdue ones, and
              |    -- decoding every cart blob to do that would make the held list the slowest thing on screen.
              |    -- ISO-8601 strings so they survive a timezone change; NULL on any non-workshop counter and on a
              |    -- job held before the clock existed.
              |    DroppedOffAt TEXT,
              |    PromisedAt TEXT,
              |    -- QSR pay-at-pickup: the queue number the customer walked away holding. A column rather than a
              |    -- field inside LinesJson because the pickup counter looks an order up BY that number, and it is
              |    -- what links the eventual charge back to the QueueTicket row the kitchen was given.
              |    QueueTicketId TEXT,
              |    QueueNo TEXT,
              |    -- Buffet: the table session this running order belongs to. A party sits for the length of a
              |    -- package while the cashier serves other tables, so the order has to be per-table, not the one
              |    -- cart in hand -- otherwise switching tables loses the cover lines the party was billed.
              |    TableSessionId TEXT,
              |    -- Whether the terminal was offline at the moment this ticket was held. A column rather than a
              |    -- field inside LinesJson because the rail BADGES by it and decoding every cart blob to draw one
              |    -- pill would make the held list the slowest thing on screen -- the same reason as JobStatus.
              |    -- 0 for a ticket held before this existed, which is the safe reading: only a ticket we KNOW was
              |    -- held offline gets the badge, never one we merely cannot vouch for.
              |    HeldOffline INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // StoreId defaults to '', and Uploaded and IsTillClosing start at 0. DeclaredBalance is
      // nullable TEXT, so an absent balance is null rather than '0'. passthroughphoto_pending
      // orders by (Uploaded, TakenAtTs), and passthroughphoto_supplier_day narrows a supplier's
      // photos to one PhotoDay.
      driver.execute(null,
          """CREATE TABLE PassThroughBalancePhotoMirror (
              |    PhotoId TEXT NOT NULL PRIMARY KEY,
              |    SupplierId TEXT NOT NULL,
              |    SupplierName TEXT NOT NULL,
              |    PhotoDay TEXT NOT NULL,
              |    TakenAtTs TEXT NOT NULL,
              |    LocalPath TEXT,
              |    StoreId TEXT NOT NULL DEFAULT '',
              |    DeclaredBalance TEXT,
              |    Note TEXT,
              |    CapturedById TEXT,
              |    CapturedByName TEXT,
              |    SalesTillId TEXT,
              |    TillNo TEXT,
              |    Uploaded INTEGER NOT NULL DEFAULT 0,
              |    IsTillClosing INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // Code defaults to '' and Mode to 'Prepaid', so a provider inserted with only its id and
      // Name reads back with Mode 'Prepaid'. Name is indexed but not unique.
      driver.execute(null,
          """CREATE TABLE PassThroughProviderMirror (
              |    SupplierId TEXT NOT NULL PRIMARY KEY,
              |    Name TEXT NOT NULL,
              |    Code TEXT NOT NULL DEFAULT '',
              |    Mode TEXT NOT NULL DEFAULT 'Prepaid'
              |)""".trimMargin(), 0)
      // Code and Name are nullable and unindexed, so a lookup by either scans.
      driver.execute(null,
          """CREATE TABLE PaymentTypeMirror (
              |    PaymentTypeId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    Code TEXT,
              |    Name TEXT,
              |    IsDiscontinued INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // Quantity is TEXT, so it keeps decimals exactly but is not compared numerically in SQL
      // without a cast. inventorylot_product orders each product's lots by ExpiryDate, and in an
      // ascending sort SQLite puts lots with a null ExpiryDate before every dated lot.
      driver.execute(null,
          """CREATE TABLE InventoryLotMirror (
              |    InventoryLotId TEXT NOT NULL PRIMARY KEY,
              |    ProductId TEXT NOT NULL,
              |    Json TEXT NOT NULL,
              |    LotNo TEXT NOT NULL,
              |    -- ISO yyyy-MM-dd so a string comparison orders correctly for the FEFO query.
              |    ExpiryDate TEXT,
              |    BatchStatus TEXT NOT NULL,
              |    Quantity TEXT NOT NULL
              |)""".trimMargin(), 0)
      // druglabel_product indexes ProductId without making it unique, so one product can have
      // several label rows.
      driver.execute(null,
          """CREATE TABLE DrugLabelMirror (
              |    DrugLabelId TEXT NOT NULL PRIMARY KEY,
              |    ProductId TEXT NOT NULL,
              |    Json TEXT NOT NULL
              |)""".trimMargin(), 0)
      // IsActive defaults to 1, so an interaction inserted without it counts as active; there is
      // no index, so any read scans.
      driver.execute(null,
          """CREATE TABLE DrugInteractionMirror (
              |    DrugInteractionId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    IsActive INTEGER NOT NULL DEFAULT 1
              |)""".trimMargin(), 0)
      // CustomerId is indexed by patientallergy_customer; Drained is not indexed, so selecting
      // rows by it scans.
      driver.execute(null,
          """CREATE TABLE PatientAllergyMirror (
              |    PatientAllergyId TEXT NOT NULL PRIMARY KEY,
              |    CustomerId TEXT NOT NULL,
              |    Json TEXT NOT NULL,
              |    IsActive INTEGER NOT NULL DEFAULT 1,
              |    -- Device-authored allergies (captured at patient registration) drain upward; pulled rows are
              |    -- inserted already-drained so they are not echoed back to the server.
              |    Drained INTEGER NOT NULL DEFAULT 1
              |)""".trimMargin(), 0)
      // One customer can have many medication rows. patientmedication_customer finds them, and
      // IsActive, which defaults to 1, is then filtered over those rows.
      driver.execute(null,
          """CREATE TABLE PatientMedicationMirror (
              |    PatientMedicationId TEXT NOT NULL PRIMARY KEY,
              |    CustomerId TEXT NOT NULL,
              |    Json TEXT NOT NULL,
              |    IsActive INTEGER NOT NULL DEFAULT 1
              |)""".trimMargin(), 0)
      // Neither TicketId nor LineItemId is unique, so several labels can exist for one ticket and
      // line. PrintCount and Drained start at 0, and dispensedlabel_ticket and
      // dispensedlabel_drained index TicketId and Drained separately.
      driver.execute(null,
          """CREATE TABLE DispensedDrugLabelMirror (
              |    DispensedDrugLabelId TEXT NOT NULL PRIMARY KEY,
              |    TicketId TEXT NOT NULL,
              |    LineItemId TEXT NOT NULL,
              |    Json TEXT NOT NULL,
              |    PrintCount INTEGER NOT NULL DEFAULT 0,
              |    Drained INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      driver.execute(null,
          """CREATE TABLE ComplianceLogMirror (
              |    ComplianceLogId TEXT NOT NULL PRIMARY KEY,
              |    TicketId TEXT NOT NULL,
              |    -- Part of the dedup key, so it is a column rather than a JSON read.
              |    ProductId TEXT NOT NULL DEFAULT '',
              |    -- Also part of the dedup key: Dispense and Return are two different statutory events about the
              |    -- same ticket and product, and the register has to be able to hold both.
              |    Action TEXT NOT NULL DEFAULT 'Dispense',
              |    Json TEXT NOT NULL,
              |    Drained INTEGER NOT NULL DEFAULT 0,
              |    -- Part of the dedup key too: Form C needs one row per BATCH, and two lots of one product on one
              |    -- ticket are two lines. '' for an unbatched line (a NULL would make every row distinct).
              |    BatchNo TEXT NOT NULL DEFAULT ''
              |)""".trimMargin(), 0)
      // insuranceclaim_ticket is unique, so each ticket has at most one claim row, and a second
      // claim insert for the same TicketId fails.
      driver.execute(null,
          """CREATE TABLE InsuranceClaimMirror (
              |    InsuranceClaimId TEXT NOT NULL PRIMARY KEY,
              |    TicketId TEXT NOT NULL,
              |    Json TEXT NOT NULL,
              |    Drained INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // Unlike InsuranceClaimMirror, TicketId is not unique here, so one ticket can carry several
      // alerts.
      driver.execute(null,
          """CREATE TABLE ClinicalAlertMirror (
              |    ClinicalAlertId TEXT NOT NULL PRIMARY KEY,
              |    TicketId TEXT NOT NULL,
              |    Json TEXT NOT NULL,
              |    Drained INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // Several consents per customer are allowed. patientconsent_customer and
      // patientconsent_drained index CustomerId and Drained separately.
      driver.execute(null,
          """CREATE TABLE PatientConsentMirror (
              |    PatientConsentId TEXT NOT NULL PRIMARY KEY,
              |    CustomerId TEXT NOT NULL,
              |    Json TEXT NOT NULL,
              |    Drained INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // A row inserted with only PosDeviceId still reads back without nulls in its switches:
      // IdleLockMinutes 5, quick-add on (1), checkout without receipt off, past-day lookup off,
      // and the buzzer off with a cutoff of 30 and a lead of 5. ChangeOverlaySeconds and
      // RetentionDays have no default and read back as null when omitted.
      driver.execute(null,
          """CREATE TABLE PosDeviceMirror (
              |    PosDeviceId TEXT NOT NULL PRIMARY KEY,
              |    StoreId TEXT,
              |    Name TEXT,
              |    No TEXT,
              |    IdleLockMinutes INTEGER NOT NULL DEFAULT 5,
              |    ChangeOverlaySeconds INTEGER,
              |    EnableQuickAddProduct INTEGER NOT NULL DEFAULT 1,
              |    AllowCheckoutWithoutReceipt INTEGER NOT NULL DEFAULT 0,
              |    -- The owner's permission for this till to read an earlier day's receipts. Default 0: a shop that has
              |    -- never been asked must not start handing out closed shifts' takings. See MirrorSchemaPatch -- this
              |    -- column is newer than the table, so devices provisioned before it get it by ALTER.
              |    AllowPastDayReceiptLookup INTEGER NOT NULL DEFAULT 0,
              |    DelayedCheckoutBuzzerEnabled INTEGER NOT NULL DEFAULT 0,
              |    DelayedCheckoutBuzzerCutoffSeconds INTEGER NOT NULL DEFAULT 30,
              |    DelayedCheckoutBuzzerLeadSeconds INTEGER NOT NULL DEFAULT 5,
              |    -- The shop's usual opening float, prefilled into the till-open float step. TEXT, not REAL:
              |    -- money must round-trip exactly. NULL means the shop never set one, which is not the same as 0.
              |    DefaultStartFloat TEXT,
              |    -- PosDevice.RetentionDays: days of already-uploaded rows kept locally (see LocalRetention).
              |    RetentionDays INTEGER
              |)""".trimMargin(), 0)
      // ValidFrom and ValidUntil are nullable TEXT. A validity check in SQL compares them as
      // strings, and a null bound needs its own branch, because any comparison with null yields
      // null.
      driver.execute(null,
          """CREATE TABLE CatalogMirror (
              |    CatalogId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    IsDiscontinued INTEGER NOT NULL DEFAULT 0,
              |    ValidFrom TEXT,
              |    ValidUntil TEXT
              |)""".trimMargin(), 0)
      // productcatalog_lookup on (CatalogId, ProductId) is not unique, so the same product can
      // appear twice in one catalog.
      driver.execute(null,
          """CREATE TABLE ProductCatalogMirror (
              |    ProductCatalogId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    CatalogId TEXT NOT NULL,
              |    ProductId TEXT NOT NULL,
              |    IsDiscontinued INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // Same validity columns as CatalogMirror, and no index, so tier reads scan.
      driver.execute(null,
          """CREATE TABLE PricingTierMirror (
              |    PricingTierId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    IsDiscontinued INTEGER NOT NULL DEFAULT 0,
              |    ValidFrom TEXT,
              |    ValidUntil TEXT
              |)""".trimMargin(), 0)
      // price_lookup on (PricingTierId, ProductId) is not unique, so one tier can hold several
      // prices for one product, told apart by ValidFrom and ValidUntil.
      driver.execute(null,
          """CREATE TABLE PriceMirror (
              |    PriceId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    PricingTierId TEXT NOT NULL,
              |    ProductId TEXT NOT NULL,
              |    ValidFrom TEXT,
              |    ValidUntil TEXT
              |)""".trimMargin(), 0)
      // Code and Name are nullable and unindexed.
      driver.execute(null,
          """CREATE TABLE MembershipTierMirror (
              |    MembershipTierId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    Code TEXT,
              |    Name TEXT,
              |    IsDiscontinued INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // IsActive defaults to 1 and is unindexed.
      driver.execute(null,
          """CREATE TABLE InsurancePanelMirror (
              |    InsurancePanelId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    IsActive INTEGER NOT NULL DEFAULT 1
              |)""".trimMargin(), 0)
      // Barcode is the primary key, so each barcode resolves to at most one product, and inserting
      // a barcode that already exists fails unless the statement replaces the row. A product can
      // own many barcodes, found through productbarcode_product.
      driver.execute(null,
          """CREATE TABLE ProductBarcodeMirror (
              |    Barcode TEXT NOT NULL PRIMARY KEY,
              |    ProductId TEXT NOT NULL
              |)""".trimMargin(), 0)
      // Code and Sku each have a non-unique index, so two products may share a code.
      // IsTillControlled starts at 0 and is indexed by product_tillcontrolled. ChangedTimestamp is
      // nullable TEXT with no index.
      driver.execute(null,
          """CREATE TABLE ProductMirror (
              |    ProductId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    Code TEXT,
              |    Sku TEXT,
              |    Name TEXT,
              |    ChangedTimestamp TEXT,
              |    -- Extracted, not read out of Json. See selectTillControlled.
              |    IsTillControlled INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // Only the body and IsDiscontinued, with no index.
      driver.execute(null,
          """CREATE TABLE PromotionMirror (
              |    PromotionId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    IsDiscontinued INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // CouponId, UsedOn and ReceiptId default to '' rather than null, so rows that omit them
      // share the '' value in IX_CouponUsageMirror_Coupon. That index orders each coupon's usages
      // by UsedOn as text.
      driver.execute(null,
          """CREATE TABLE CouponUsageMirror (
              |    CouponUsageId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    CouponId TEXT NOT NULL DEFAULT '',
              |    UsedOn TEXT NOT NULL DEFAULT '',
              |    ReceiptId TEXT NOT NULL DEFAULT ''
              |)""".trimMargin(), 0)
      driver.execute(null,
          """CREATE TABLE PromotionRedemptionMirror (
              |    PromotionRedemptionId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL
              |)""".trimMargin(), 0)
      driver.execute(null,
          """CREATE TABLE ReturnPolicyMirror (
              |    ReturnPolicyId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL
              |)""".trimMargin(), 0)
      // ReceiptId and Timestamp are nullable and indexed separately; a row with a null ReceiptId
      // never matches an equality lookup.
      driver.execute(null,
          """CREATE TABLE ReturnedReceiptMirror (
              |    ReturnedReceiptId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    ReceiptId TEXT,
              |    No TEXT,
              |    Timestamp TEXT
              |)""".trimMargin(), 0)
      // Only Status is indexed; TillId and No have no index, so reading one till's tickets scans.
      driver.execute(null,
          """CREATE TABLE TicketMirror (
              |    TicketId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    No TEXT,
              |    Status TEXT,
              |    TillId TEXT,
              |    Timestamp TEXT
              |)""".trimMargin(), 0)
      // TicketId and ReceiptId are both nullable, so a line can point at a ticket, a receipt or
      // both, and each column has its own index.
      driver.execute(null,
          """CREATE TABLE LineItemMirror (
              |    LineItemId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    TicketId TEXT,
              |    ReceiptId TEXT
              |)""".trimMargin(), 0)
      // Same linkage as LineItemMirror: a nullable TicketId and a nullable ReceiptId, each with
      // its own index.
      driver.execute(null,
          """CREATE TABLE PaymentMirror (
              |    PaymentId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    TicketId TEXT,
              |    ReceiptId TEXT
              |)""".trimMargin(), 0)
      // PaymentId is nullable and indexed by payment_audit_payment, so a payment's audit entries
      // are found without reading the whole log.
      driver.execute(null,
          """CREATE TABLE PaymentAuditLogMirror (
              |    PaymentAuditLogId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    PaymentId TEXT
              |)""".trimMargin(), 0)
      // receipt_timestamp serves ordering by time, and receipt_vehicle on (VehicleId, Timestamp)
      // returns one vehicle's receipts already in Timestamp order.
      driver.execute(null,
          """CREATE TABLE ReceiptMirror (
              |    ReceiptId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    No TEXT,
              |    Status TEXT,
              |    Timestamp TEXT,
              |    -- Promoted out of Json so the workshop counter can ask "what has this car had done" without
              |    -- decoding every receipt on the device. Null on every non-workshop sale.
              |    VehicleId TEXT
              |)""".trimMargin(), 0)
      // IsActive defaults to 1; there is no index.
      driver.execute(null,
          """CREATE TABLE ServicePackageMirror (
              |    ServicePackageId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    IsActive INTEGER NOT NULL DEFAULT 1
              |)""".trimMargin(), 0)
      driver.execute(null,
          """CREATE TABLE AppointmentPolicyMirror (
              |    AppointmentPolicyId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL
              |)""".trimMargin(), 0)
      // SyncStatus here defaults to 'Synced', not 'PendingPush' as in TillMirror,
      // GoldBuyBackMirror and StallDayMirror. An insert that omits it therefore leaves the
      // appointment counted as already synced. StartEpochMillis is an INTEGER, so range queries on
      // it compare numbers, and MutationVersion starts at 0.
      driver.execute(null,
          """CREATE TABLE ServiceAppointmentMirror (
              |    ServiceAppointmentId TEXT NOT NULL PRIMARY KEY,
              |    EmployeeId TEXT NOT NULL,
              |    StartEpochMillis INTEGER NOT NULL,
              |    Status TEXT NOT NULL,
              |    Json TEXT NOT NULL,
              |    SyncStatus TEXT NOT NULL DEFAULT 'Synced',
              |    LastSyncDirection TEXT NOT NULL DEFAULT 'None',
              |    DrainedTimestamp TEXT,
              |    LastSyncError TEXT,
              |    MutationVersion INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // Like ServiceAppointmentMirror, SyncStatus defaults to 'Synced'. UsedSessions and
      // TotalSessions are required integers and ExpiryEpochMillis is nullable. IssuanceOrdinal
      // starts at 0 and is the last column of the unique issue key.
      driver.execute(null,
          """CREATE TABLE CustomerPackageBalanceMirror (
              |    CustomerPackageBalanceId TEXT NOT NULL PRIMARY KEY,
              |    CustomerId TEXT NOT NULL,
              |    ServicePackageId TEXT NOT NULL,
              |    TicketId TEXT NOT NULL,
              |    UsedSessions INTEGER NOT NULL,
              |    TotalSessions INTEGER NOT NULL,
              |    ExpiryEpochMillis INTEGER,
              |    Status TEXT NOT NULL,
              |    Json TEXT NOT NULL,
              |    SyncStatus TEXT NOT NULL DEFAULT 'Synced',
              |    LastSyncDirection TEXT NOT NULL DEFAULT 'None',
              |    DrainedTimestamp TEXT,
              |    LastSyncError TEXT,
              |    MutationVersion INTEGER NOT NULL DEFAULT 0,
              |    IssuanceOrdinal INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // OperationId is the primary key, so each operation is recorded once. Applied has no default
      // and must be given, and Error is null unless set.
      driver.execute(null,
          """CREATE TABLE PackageRedemptionOperation (
              |    OperationId TEXT NOT NULL PRIMARY KEY,
              |    CustomerPackageBalanceId TEXT NOT NULL,
              |    Applied INTEGER NOT NULL,
              |    Error TEXT
              |)""".trimMargin(), 0)
      // NeedsDecision and Drained start at 0. Four indexes cover this table: the balance timeline
      // and the customer timeline, each ordered by OccurredEpochMillis, plus Drained and
      // NeedsDecision on their own.
      driver.execute(null,
          """CREATE TABLE PackageWalletEntryMirror (
              |    PackageWalletEntryId TEXT NOT NULL PRIMARY KEY,
              |    CustomerPackageBalanceId TEXT NOT NULL,
              |    CustomerId TEXT NOT NULL,
              |    Kind TEXT NOT NULL,
              |    OccurredEpochMillis INTEGER NOT NULL,
              |    NeedsDecision INTEGER NOT NULL DEFAULT 0,
              |    Json TEXT NOT NULL,
              |    Drained INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // appointmentdeposit_appointment returns one appointment's deposits ordered by
      // OccurredEpochMillis; Drained starts at 0 and has its own index.
      driver.execute(null,
          """CREATE TABLE AppointmentDepositMirror (
              |    AppointmentDepositId TEXT NOT NULL PRIMARY KEY,
              |    ServiceAppointmentId TEXT NOT NULL,
              |    Kind TEXT NOT NULL,
              |    OccurredEpochMillis INTEGER NOT NULL,
              |    Json TEXT NOT NULL,
              |    Drained INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // Several schedule rows per employee are allowed, and staffschedule_employee finds them.
      driver.execute(null,
          """CREATE TABLE StaffScheduleMirror (
              |    StaffScheduleId TEXT NOT NULL PRIMARY KEY,
              |    EmployeeId TEXT NOT NULL,
              |    Json TEXT NOT NULL
              |)""".trimMargin(), 0)
      // Position is required but not unique, and IsActive defaults to 0 with no constraint on how
      // many rows have it set. The order of tickets and which one is active rest entirely on what
      // the writer stores.
      driver.execute(null,
          """CREATE TABLE OpenServiceTicketMirror (
              |    TransactionId TEXT NOT NULL PRIMARY KEY,
              |    Position INTEGER NOT NULL,
              |    IsActive INTEGER NOT NULL DEFAULT 0,
              |    LinesJson TEXT NOT NULL,
              |    Context TEXT NOT NULL
              |)""".trimMargin(), 0)
      // One Payload per ParkedTicketId. There is no foreign key to ParkedTicketMirror, so removing
      // a parked ticket leaves its row here unless that row is deleted as well.
      driver.execute(null,
          """CREATE TABLE HeldServiceContextMirror (
              |    ParkedTicketId TEXT NOT NULL PRIMARY KEY,
              |    Payload TEXT NOT NULL
              |)""".trimMargin(), 0)
      // One row per TicketId, with four completion flags that all start at 0. FailedStep,
      // LastError, RebookId and RebookContext stay null until set.
      driver.execute(null,
          """CREATE TABLE ServicePostChargeProgress (
              |    TicketId TEXT NOT NULL PRIMARY KEY,
              |    IssueBalancesComplete INTEGER NOT NULL DEFAULT 0,
              |    AppointmentComplete INTEGER NOT NULL DEFAULT 0,
              |    CommissionsComplete INTEGER NOT NULL DEFAULT 0,
              |    RedemptionsComplete INTEGER NOT NULL DEFAULT 0,
              |    FailedStep TEXT,
              |    LastError TEXT,
              |    RebookId TEXT,
              |    RebookContext TEXT
              |)""".trimMargin(), 0)
      // SettingKey is nullable, not unique and unindexed, so two rows can hold one key and a read
      // by key scans.
      driver.execute(null,
          """CREATE TABLE SettingMirror (
              |    SettingId TEXT NOT NULL PRIMARY KEY,
              |    SettingKey TEXT,
              |    SettingValue TEXT
              |)""".trimMargin(), 0)
      // Scope is the primary key, so at most one pending row exists per scope. AuthorizationJson
      // may be null here, and LocalComplete starts at 0.
      driver.execute(null,
          """CREATE TABLE ShoppingVoucherPending (
              |    Scope TEXT NOT NULL PRIMARY KEY,
              |    OperationId TEXT NOT NULL,
              |    RequestJson TEXT NOT NULL,
              |    PreparedJson TEXT NOT NULL,
              |    AuthorizationJson TEXT,
              |    LocalComplete INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // The composite key (Scope, EffectId) lets one effect id recur under different scopes, but
      // only once within a scope.
      driver.execute(null,
          """CREATE TABLE ShoppingVoucherEffect (
              |    Scope TEXT NOT NULL,
              |    EffectId TEXT NOT NULL,
              |    State TEXT NOT NULL,
              |    PRIMARY KEY (Scope, EffectId)
              |)""".trimMargin(), 0)
      // Keyed on (Scope, Entity, EntityId): one stored Json per entity per scope, and writing the
      // same triple again fails unless the statement replaces the row.
      driver.execute(null,
          """CREATE TABLE ShoppingVoucherServerRecord (
              |    Scope TEXT NOT NULL,
              |    Entity TEXT NOT NULL,
              |    EntityId TEXT NOT NULL,
              |    Json TEXT NOT NULL,
              |    PRIMARY KEY (Scope, Entity, EntityId)
              |)""".trimMargin(), 0)
      // Only the pair is unique: one operation may claim several outbox ids, and one outbox id may
      // appear under several operations.
      driver.execute(null,
          """CREATE TABLE ShoppingVoucherDrainClaim (
              |    OperationId TEXT NOT NULL,
              |    OutboxId INTEGER NOT NULL,
              |    PRIMARY KEY (OperationId, OutboxId)
              |)""".trimMargin(), 0)
      // Keyed by OperationId alone. Unlike ShoppingVoucherPending, AuthorizationJson is NOT NULL
      // here, so a row cannot be written without an authorization body.
      driver.execute(null,
          """CREATE TABLE ShoppingVoucherCompletion (
              |    OperationId TEXT NOT NULL PRIMARY KEY,
              |    Scope TEXT NOT NULL,
              |    RequestJson TEXT NOT NULL,
              |    PreparedJson TEXT NOT NULL,
              |    AuthorizationJson TEXT NOT NULL
              |)""".trimMargin(), 0)
      // SyncStatus defaults to 'PendingPush'. stallday_store_date finds a store's day by Date, and
      // stallday_syncstatus finds rows by SyncStatus.
      driver.execute(null,
          """CREATE TABLE StallDayMirror (
              |    StallDayId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    StoreId TEXT,
              |    Date TEXT,
              |    Status TEXT,
              |    OpenedAt TEXT,
              |    SyncStatus TEXT NOT NULL DEFAULT 'PendingPush',
              |    LastSyncDirection TEXT NOT NULL DEFAULT 'None',
              |    DrainedTimestamp TEXT,
              |    LastSyncError TEXT
              |)""".trimMargin(), 0)
      // ProductId and Status are nullable and unindexed. stocktake_changed orders by
      // ChangedTimestamp as text, and stocktake_syncstatus filters by SyncStatus, which starts at
      // 'PendingPush'.
      driver.execute(null,
          """CREATE TABLE StockTakeMirror (
              |    StockTakeId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    ProductId TEXT,
              |    Status TEXT,
              |    ChangedTimestamp TEXT,
              |    SyncStatus TEXT NOT NULL DEFAULT 'PendingPush',
              |    LastSyncDirection TEXT NOT NULL DEFAULT 'None',
              |    DrainedTimestamp TEXT,
              |    LastSyncError TEXT
              |)""".trimMargin(), 0)
      // Three indexes: (DiningTableId, Timestamp) lists one table's sessions in time order, and
      // SyncStatus and TicketId each have their own. TableGroupId has none.
      driver.execute(null,
          """CREATE TABLE TableSessionMirror (
              |    TableSessionId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    DiningTableId TEXT,
              |    Status TEXT,
              |    TicketId TEXT,
              |    TableGroupId TEXT,
              |    Timestamp TEXT,
              |    SyncStatus TEXT NOT NULL DEFAULT 'PendingPush',
              |    LastSyncDirection TEXT NOT NULL DEFAULT 'None',
              |    DrainedTimestamp TEXT,
              |    LastSyncError TEXT
              |)""".trimMargin(), 0)
      driver.execute(null,
          """CREATE TABLE TaxMirror (
              |    TaxId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    Code TEXT,
              |    -- A receipt-level tax belongs to the whole ticket and must never be charged per line as well.
              |    -- Extracted so the line path can skip those rows without decoding every body.
              |    ApplyOnReceipt INTEGER NOT NULL DEFAULT 0,
              |    IsDiscontinued INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // Three single-column indexes cover CashierId, No and SyncStatus, while TillDate and Status
      // have none. New rows start at 'PendingPush'.
      driver.execute(null,
          """CREATE TABLE TillMirror (
              |    SalesTillId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    No TEXT,
              |    Status TEXT,
              |    CashierId TEXT,
              |    TillDate TEXT,
              |    SyncStatus TEXT NOT NULL DEFAULT 'PendingPush',
              |    LastSyncDirection TEXT NOT NULL DEFAULT 'None',
              |    DrainedTimestamp TEXT,
              |    LastSyncError TEXT
              |)""".trimMargin(), 0)
      // SalesTillId, DeviceId, MovementType, ProductId and MovementTs are all required.
      // tillstock_movement_device_type serves lookups by DeviceId with or without MovementType,
      // while ProductId is not indexed.
      driver.execute(null,
          """CREATE TABLE TillStockMovementMirror (
              |    TillStockMovementId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    SalesTillId TEXT NOT NULL,
              |    DeviceId TEXT NOT NULL,
              |    MovementType TEXT NOT NULL,
              |    ProductId TEXT NOT NULL,
              |    MovementTs TEXT NOT NULL,
              |    SyncStatus TEXT NOT NULL DEFAULT 'PendingPush',
              |    LastSyncDirection TEXT NOT NULL DEFAULT 'None',
              |    DrainedTimestamp TEXT,
              |    LastSyncError TEXT
              |)""".trimMargin(), 0)
      // FromTillId and ToTillId are indexed separately, so a till's outgoing and incoming
      // transfers are each found without a scan. TransferStatus is required but unindexed.
      driver.execute(null,
          """CREATE TABLE TillStockTransferMirror (
              |    TillStockTransferId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    FromTillId TEXT NOT NULL,
              |    ToTillId TEXT NOT NULL,
              |    TransferStatus TEXT NOT NULL,
              |    SyncStatus TEXT NOT NULL DEFAULT 'PendingPush',
              |    LastSyncDirection TEXT NOT NULL DEFAULT 'None',
              |    DrainedTimestamp TEXT,
              |    LastSyncError TEXT
              |)""".trimMargin(), 0)
      // The composite key (PosDeviceId, FlagKey) allows one value per flag per device, and
      // FlagValue may be null.
      driver.execute(null,
          """CREATE TABLE PosDeviceFlagMirror (
              |    PosDeviceId TEXT NOT NULL,
              |    FlagKey TEXT NOT NULL,
              |    FlagValue TEXT,
              |    PRIMARY KEY (PosDeviceId, FlagKey)
              |)""".trimMargin(), 0)
      // SortOrder defaults to 0. servicedefinition_product finds a product's definitions, and more
      // than one per product is allowed.
      driver.execute(null,
          """CREATE TABLE ServiceDefinitionMirror (
              |    ServiceDefinitionId TEXT NOT NULL PRIMARY KEY,
              |    ProductId TEXT NOT NULL,
              |    Json TEXT NOT NULL,
              |    SortOrder INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // serviceinterval_product finds a product's intervals. IsDiscontinued starts at 0 and sits
      // outside the index.
      driver.execute(null,
          """CREATE TABLE ServiceIntervalMirror (
              |    ServiceIntervalId TEXT NOT NULL PRIMARY KEY,
              |    ProductId TEXT NOT NULL,
              |    Json TEXT NOT NULL,
              |    IsDiscontinued INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // commissionrule_product is not unique, so a product can have several rules; IsActive
      // defaults to 1.
      driver.execute(null,
          """CREATE TABLE CommissionRuleMirror (
              |    CommissionRuleId TEXT NOT NULL PRIMARY KEY,
              |    ProductId TEXT NOT NULL,
              |    Json TEXT NOT NULL,
              |    IsActive INTEGER NOT NULL DEFAULT 1
              |)""".trimMargin(), 0)
      driver.execute(null,
          """CREATE TABLE StoreMirror (
              |    StoreId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL
              |)""".trimMargin(), 0)
      // Drained starts at 0. Three indexes follow for this table: a unique one on PlateNo, and
      // plain ones on CustomerId and on Drained.
      driver.execute(null,
          """CREATE TABLE VehicleMirror (
              |    VehicleId TEXT NOT NULL PRIMARY KEY,
              |    CustomerId TEXT NOT NULL,
              |    -- Stored NORMALISED (uppercase, no spaces) so the counter lookup is an equality match. The
              |    -- display plate lives in Json; searching on a formatted plate is what makes one car become two.
              |    PlateNo TEXT NOT NULL,
              |    Json TEXT NOT NULL,
              |    IsDiscontinued INTEGER NOT NULL DEFAULT 0,
              |    Drained INTEGER NOT NULL DEFAULT 0
              |)""".trimMargin(), 0)
      // LineItemId, Role and Kind default to '', 'Provider' and 'Earning'. All four columns of the
      // commissionrecord_line key are NOT NULL, so rows that omit them still take part in that
      // uniqueness.
      driver.execute(null,
          """CREATE TABLE CommissionRecordMirror (
              |    CommissionRecordId TEXT NOT NULL PRIMARY KEY,
              |    TicketId TEXT NOT NULL,
              |    EmployeeId TEXT NOT NULL,
              |    ProductId TEXT NOT NULL,
              |    Json TEXT NOT NULL,
              |    Drained INTEGER NOT NULL DEFAULT 0,
              |    LineItemId TEXT NOT NULL DEFAULT '',
              |    Role TEXT NOT NULL DEFAULT 'Provider',
              |    Kind TEXT NOT NULL DEFAULT 'Earning'
              |)""".trimMargin(), 0)
      // IsActive defaults to 1; there is no index.
      driver.execute(null,
          """CREATE TABLE UpsellPairingMirror (
              |    UpsellPairingId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    IsActive INTEGER NOT NULL DEFAULT 1
              |)""".trimMargin(), 0)
      driver.execute(null,
          """CREATE TABLE UpsellEventMirror (
              |    UpsellEventId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL
              |)""".trimMargin(), 0)
      // SortOrder is nullable, and in an ascending ORDER BY SQLite puts rows without it first.
      driver.execute(null,
          """CREATE TABLE VarianceMirror (
              |    VarianceId TEXT NOT NULL PRIMARY KEY,
              |    Json TEXT NOT NULL,
              |    Name TEXT,
              |    SortOrder INTEGER
              |)""".trimMargin(), 0)
      // Indexes come after the tables because each CREATE INDEX needs its table to exist. Index
      // names share one namespace across the database, so a new index needs a name that nothing
      // else uses.
      driver.execute(null,
          """CREATE INDEX buffetpackage_active ON BuffetPackageMirror(IsActive, SortOrder)""",
          0)
      driver.execute(null,
          """CREATE INDEX buffetguestcategory_active ON BuffetGuestCategoryMirror(IsActive, SortOrder)""",
          0)
      driver.execute(null,
          """CREATE INDEX buffetpricingrule_package ON BuffetPricingRuleMirror(BuffetPackageId)""",
          0)
      driver.execute(null,
          """CREATE INDEX buffetholiday_date ON BuffetHolidayMirror(HolidayDate)""", 0)
      driver.execute(null,
          """CREATE INDEX queueticket_store_day ON QueueTicketMirror(StoreId, QueueDate)""", 0)
      driver.execute(null,
          """CREATE INDEX queueticket_drained ON QueueTicketMirror(Drained)""", 0)
      driver.execute(null,
          """CREATE INDEX queueticket_ticket ON QueueTicketMirror(TicketId)""", 0)
      // Example: store S, day D and No '12' inserted twice is rejected, while '12' on day D and
      // '12' on the next day both stand.
      driver.execute(null,
          """CREATE UNIQUE INDEX queueticket_no ON QueueTicketMirror(StoreId, QueueDate, No)""",
          0)
      // Drained leads, so a query that fixes Drained can walk LogTs in order from this index; a
      // query on LogTs alone cannot use it.
      driver.execute(null,
          """CREATE INDEX cancellationlog_drained ON CancellationLogMirror(Drained, LogTs)""", 0)
      driver.execute(null,
          """CREATE INDEX cancellationlog_till ON CancellationLogMirror(SalesTillId)""", 0)
      // IF NOT EXISTS lets this statement pass when the index is already present, unlike most
      // index statements here, which fail on a name that exists.
      driver.execute(null,
          """CREATE INDEX IF NOT EXISTS cashdrawer_unresolved ON CashDrawerEventMirror(AccountNo, DeviceId, Outcome)""",
          0)
      driver.execute(null,
          """CREATE INDEX IF NOT EXISTS cashdrawer_pending ON CashDrawerEventMirror(AccountNo, Revision, UploadedRevision)""",
          0)
      driver.execute(null,
          """CREATE INDEX cashmovement_drained ON CashMovementMirror(Drained, MovementTs)""", 0)
      driver.execute(null,
          """CREATE INDEX cashmovement_till ON CashMovementMirror(SalesTillId)""", 0)
      driver.execute(null,
          """CREATE INDEX cashmovement_pendingphotos ON CashMovementMirror(HasPendingPhotos)""", 0)
      driver.execute(null,
          """CREATE INDEX category_name ON CategoryMirror(Name)""", 0)
      driver.execute(null,
          """CREATE INDEX coupon_code ON CouponMirror(Code)""", 0)
      driver.execute(null,
          """CREATE INDEX customer_name ON CustomerMirror(Name)""", 0)
      driver.execute(null,
          """CREATE INDEX customer_no ON CustomerMirror(No)""", 0)
      driver.execute(null,
          """CREATE INDEX diningtable_store ON DiningTableMirror(StoreId, IsDiscontinued)""", 0)
      driver.execute(null,
          """CREATE INDEX employee_pin ON EmployeeMirror(Pin)""", 0)
      driver.execute(null,
          """CREATE INDEX goldrate_date_purity ON GoldRateMirror(Date, PurityCode)""", 0)
      driver.execute(null,
          """CREATE INDEX goldbuyback_till_date ON GoldBuyBackMirror(SalesTillId, Date)""", 0)
      driver.execute(null,
          """CREATE INDEX goldbuyback_syncstatus ON GoldBuyBackMirror(SyncStatus)""", 0)
      driver.execute(null,
          """CREATE INDEX goldbuybackphoto_pending ON GoldBuyBackPhotoMirror(Uploaded, CreatedAt)""",
          0)
      driver.execute(null,
          """CREATE INDEX goldbuybackphoto_buyback ON GoldBuyBackPhotoMirror(GoldBuyBackId)""",
          0)
      // A second allocation row for one GoldBuyBackId fails with a constraint error instead of
      // adding a row.
      driver.execute(null,
          """CREATE UNIQUE INDEX tradein_alloc_buyback ON TradeInAllocation(GoldBuyBackId)""", 0)
      driver.execute(null,
          """CREATE INDEX tradein_alloc_draft ON TradeInAllocation(DraftId, State)""", 0)
      driver.execute(null,
          """CREATE INDEX tradein_alloc_state ON TradeInAllocation(State)""", 0)
      driver.execute(null,
          """CREATE INDEX pieceleasemirror_piece ON PieceLeaseMirror(PieceId, ReleasedAt)""", 0)
      driver.execute(null,
          """CREATE INDEX pieceleasemirror_product ON PieceLeaseMirror(ProductId, ReleasedAt)""",
          0)
      driver.execute(null,
          """CREATE INDEX kitchen_store_type ON KitchenMirror(StoreId, KitchenType)""", 0)
      driver.execute(null,
          """CREATE INDEX kitchenorder_drained ON KitchenOrderMirror(Drained, CreatedAt)""", 0)
      driver.execute(null,
          """CREATE INDEX IF NOT EXISTS IX_LoyaltyProgramPointMirror_Ticket ON LoyaltyProgramPointMirror(TicketId)""",
          0)
      driver.execute(null,
          """CREATE INDEX passthroughphoto_pending ON PassThroughBalancePhotoMirror(Uploaded, TakenAtTs)""",
          0)
      driver.execute(null,
          """CREATE INDEX passthroughphoto_supplier_day ON PassThroughBalancePhotoMirror(SupplierId, PhotoDay)""",
          0)
      driver.execute(null,
          """CREATE INDEX passthroughprovider_name ON PassThroughProviderMirror(Name)""", 0)
      driver.execute(null,
          """CREATE INDEX inventorylot_product ON InventoryLotMirror(ProductId, ExpiryDate)""", 0)
      driver.execute(null,
          """CREATE INDEX druglabel_product ON DrugLabelMirror(ProductId)""", 0)
      driver.execute(null,
          """CREATE INDEX patientallergy_customer ON PatientAllergyMirror(CustomerId)""", 0)
      driver.execute(null,
          """CREATE INDEX patientmedication_customer ON PatientMedicationMirror(CustomerId)""", 0)
      driver.execute(null,
          """CREATE INDEX dispensedlabel_ticket ON DispensedDrugLabelMirror(TicketId)""", 0)
      driver.execute(null,
          """CREATE INDEX dispensedlabel_drained ON DispensedDrugLabelMirror(Drained)""", 0)
      driver.execute(null,
          """CREATE INDEX compliancelog_drained ON ComplianceLogMirror(Drained)""", 0)
      // A second Dispense row for the same ticket, product and batch fails. A Return row for that
      // ticket, product and batch, or a Dispense of another batch, is accepted.
      driver.execute(null,
          """CREATE UNIQUE INDEX compliancelog_dedup_lot ON ComplianceLogMirror(TicketId, ProductId, Action, BatchNo)""",
          0)
      driver.execute(null,
          """CREATE INDEX insuranceclaim_drained ON InsuranceClaimMirror(Drained)""", 0)
      driver.execute(null,
          """CREATE UNIQUE INDEX insuranceclaim_ticket ON InsuranceClaimMirror(TicketId)""", 0)
      driver.execute(null,
          """CREATE INDEX clinicalalert_ticket ON ClinicalAlertMirror(TicketId)""", 0)
      driver.execute(null,
          """CREATE INDEX clinicalalert_drained ON ClinicalAlertMirror(Drained)""", 0)
      driver.execute(null,
          """CREATE INDEX patientconsent_customer ON PatientConsentMirror(CustomerId)""", 0)
      driver.execute(null,
          """CREATE INDEX patientconsent_drained ON PatientConsentMirror(Drained)""", 0)
      driver.execute(null,
          """CREATE INDEX productcatalog_lookup ON ProductCatalogMirror(CatalogId, ProductId)""", 0)
      driver.execute(null,
          """CREATE INDEX price_lookup ON PriceMirror(PricingTierId, ProductId)""", 0)
      driver.execute(null,
          """CREATE INDEX productbarcode_product ON ProductBarcodeMirror(ProductId)""", 0)
      driver.execute(null,
          """CREATE INDEX product_code ON ProductMirror(Code)""", 0)
      driver.execute(null,
          """CREATE INDEX product_sku ON ProductMirror(Sku)""", 0)
      driver.execute(null,
          """CREATE INDEX product_tillcontrolled ON ProductMirror(IsTillControlled)""", 0)
      driver.execute(null,
          """CREATE INDEX IF NOT EXISTS IX_CouponUsageMirror_Coupon ON CouponUsageMirror(CouponId, UsedOn)""",
          0)
      driver.execute(null,
          """CREATE INDEX returnedreceipt_receipt ON ReturnedReceiptMirror(ReceiptId)""", 0)
      driver.execute(null,
          """CREATE INDEX returnedreceipt_timestamp ON ReturnedReceiptMirror(Timestamp)""", 0)
      driver.execute(null,
          """CREATE INDEX ticket_status ON TicketMirror(Status)""", 0)
      driver.execute(null,
          """CREATE INDEX lineitem_ticket ON LineItemMirror(TicketId)""", 0)
      driver.execute(null,
          """CREATE INDEX lineitem_receipt ON LineItemMirror(ReceiptId)""", 0)
      driver.execute(null,
          """CREATE INDEX payment_ticket ON PaymentMirror(TicketId)""", 0)
      driver.execute(null,
          """CREATE INDEX payment_receipt ON PaymentMirror(ReceiptId)""", 0)
      driver.execute(null,
          """CREATE INDEX payment_audit_payment ON PaymentAuditLogMirror(PaymentId)""", 0)
      driver.execute(null,
          """CREATE INDEX receipt_timestamp ON ReceiptMirror(Timestamp)""", 0)
      driver.execute(null,
          """CREATE INDEX receipt_vehicle ON ReceiptMirror(VehicleId, Timestamp)""", 0)
      driver.execute(null,
          """CREATE INDEX serviceappointment_today ON ServiceAppointmentMirror(StartEpochMillis, Status)""",
          0)
      driver.execute(null,
          """CREATE INDEX serviceappointment_employee_today ON ServiceAppointmentMirror(EmployeeId, StartEpochMillis, Status)""",
          0)
      driver.execute(null,
          """CREATE INDEX serviceappointment_syncstatus ON ServiceAppointmentMirror(SyncStatus)""",
          0)
      // trimMargin strips the leading '|' from the second line, so the statement reaches SQLite on
      // two clean lines. With IssuanceOrdinal in the key, the same package sold twice to one
      // customer on one ticket needs ordinals 0 and 1; two rows both left at the default 0
      // collide.
      driver.execute(null,
          """CREATE UNIQUE INDEX customerpackagebalance_issue
          |ON CustomerPackageBalanceMirror(TicketId, ServicePackageId, CustomerId, IssuanceOrdinal)""".trimMargin(),
          0)
      driver.execute(null,
          """CREATE INDEX customerpackagebalance_customer ON CustomerPackageBalanceMirror(CustomerId, Status)""",
          0)
      driver.execute(null,
          """CREATE INDEX customerpackagebalance_syncstatus ON CustomerPackageBalanceMirror(SyncStatus)""",
          0)
      driver.execute(null,
          """CREATE INDEX packagewalletentry_balance ON PackageWalletEntryMirror(CustomerPackageBalanceId, OccurredEpochMillis)""",
          0)
      driver.execute(null,
          """CREATE INDEX packagewalletentry_customer ON PackageWalletEntryMirror(CustomerId, OccurredEpochMillis)""",
          0)
      driver.execute(null,
          """CREATE INDEX packagewalletentry_drained ON PackageWalletEntryMirror(Drained)""", 0)
      driver.execute(null,
          """CREATE INDEX packagewalletentry_decision ON PackageWalletEntryMirror(NeedsDecision)""",
          0)
      driver.execute(null,
          """CREATE INDEX appointmentdeposit_appointment ON AppointmentDepositMirror(ServiceAppointmentId, OccurredEpochMillis)""",
          0)
      driver.execute(null,
          """CREATE INDEX appointmentdeposit_drained ON AppointmentDepositMirror(Drained)""", 0)
      driver.execute(null,
          """CREATE INDEX staffschedule_employee ON StaffScheduleMirror(EmployeeId)""", 0)
      driver.execute(null,
          """CREATE INDEX stallday_store_date ON StallDayMirror(StoreId, Date)""", 0)
      driver.execute(null,
          """CREATE INDEX stallday_syncstatus ON StallDayMirror(SyncStatus)""", 0)
      driver.execute(null,
          """CREATE INDEX stocktake_changed ON StockTakeMirror(ChangedTimestamp)""", 0)
      driver.execute(null,
          """CREATE INDEX stocktake_syncstatus ON StockTakeMirror(SyncStatus)""", 0)
      driver.execute(null,
          """CREATE INDEX tablesession_table_time ON TableSessionMirror(DiningTableId, Timestamp)""",
          0)
      driver.execute(null,
          """CREATE INDEX tablesession_syncstatus ON TableSessionMirror(SyncStatus)""", 0)
      driver.execute(null,
          """CREATE INDEX tablesession_ticket ON TableSessionMirror(TicketId)""", 0)
      driver.execute(null,
          """CREATE INDEX till_cashier ON TillMirror(CashierId)""", 0)
      driver.execute(null,
          """CREATE INDEX till_no ON TillMirror(No)""", 0)
      driver.execute(null,
          """CREATE INDEX till_syncstatus ON TillMirror(SyncStatus)""", 0)
      driver.execute(null,
          """CREATE INDEX tillstock_movement_till ON TillStockMovementMirror(SalesTillId)""", 0)
      driver.execute(null,
          """CREATE INDEX tillstock_movement_device_type ON TillStockMovementMirror(DeviceId, MovementType)""",
          0)
      driver.execute(null,
          """CREATE INDEX tillstock_transfer_from ON TillStockTransferMirror(FromTillId)""", 0)
      driver.execute(null,
          """CREATE INDEX tillstock_transfer_to ON TillStockTransferMirror(ToTillId)""", 0)
      driver.execute(null,
          """CREATE INDEX servicedefinition_product ON ServiceDefinitionMirror(ProductId)""", 0)
      driver.execute(null,
          """CREATE INDEX serviceinterval_product ON ServiceIntervalMirror(ProductId)""", 0)
      driver.execute(null,
          """CREATE INDEX commissionrule_product ON CommissionRuleMirror(ProductId)""", 0)
      // Uniqueness is on the stored text: 'ABC123' twice collides, but 'ABC 123' and 'ABC123'
      // count as two plates. The key holds only if every writer normalises the plate before
      // storing it.
      driver.execute(null,
          """CREATE UNIQUE INDEX vehicle_plate ON VehicleMirror(PlateNo)""", 0)
      driver.execute(null,
          """CREATE INDEX vehicle_customer ON VehicleMirror(CustomerId)""", 0)
      driver.execute(null,
          """CREATE INDEX vehicle_drained ON VehicleMirror(Drained)""", 0)
      driver.execute(null,
          """CREATE INDEX commissionrecord_drained ON CommissionRecordMirror(Drained)""", 0)
      // Rows that omit LineItemId, Role and Kind all key as ('', 'Provider', 'Earning'), so a
      // second such row for the same TicketId fails.
      driver.execute(null,
          """CREATE UNIQUE INDEX commissionrecord_line ON CommissionRecordMirror(TicketId, LineItemId, Role, Kind)""",
          0)
      // Reaching this line means every statement above ran; QueryResult.Unit is a result that is
      // already complete.
      return QueryResult.Unit
    }

    // Returns QueryResult.Unit at once for any oldVersion and newVersion. No statement runs, and
    // none of the AfterVersion callbacks is called.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
