/*
 * Brings a local SQLite mirror database, whether freshly installed or from an older release, up to
 * the current shape by running three fixed SQL lists through a SQLDelight SqlDriver. Each
 * statement is built to be re-run: creates use IF NOT EXISTS, drops use IF EXISTS, and two
 * expected SQLite errors (a duplicate column, a missing table) are recognised by their message
 * text and skipped. Every other database error escapes apply, leaving whatever ran before it in
 * place. The steps depend on one another in order: tables, columns, index drops, backfill, index
 * creation.
 */
package com.garnevel.core.data

import app.cash.sqldelight.db.SqlDriver

/**
 * A stateless singleton that records nothing about which statements have already run. A second
 * call simply runs every statement again; creates and drops do nothing when the object already
 * exists, and ALTERs for columns that already exist raise errors that are skipped. TABLES, COLUMNS
 * and INDEXES are private fixed lists. They are declared after apply but are set up when the
 * object is initialised, so they are filled before apply can read them.
 */
object MirrorSchemaPatch {
    /**
     * Apply the current patch. Order: create missing tables → add any missing
     * columns (duplicate-safe) → drop obsolete indexes and backfill commission
     * line ids → create indexes (missing-table-safe).
     */
    fun apply(driver: SqlDriver) {
        // Runs first and outside any try, so a failing CREATE stops apply before any column or
        // index work starts. Because of IF NOT EXISTS, an install that already has a table is left
        // with its old column set. That is why columns added later to existing tables come from
        // COLUMNS and not from editing these statements. trimIndent removes the shared leading
        // indentation of each raw string. The remaining whitespace and line breaks are ignored by
        // SQLite.
        TABLES.forEach { driver.execute(null, it.trimIndent(), 0) }
        // On a fresh install, the tables just created already carry most of these columns, so
        // their ALTERs fail as duplicates and are skipped. Example: CancellationLogMirror is
        // created with ReasonCode but without WitnessId or WitnessName. Its ReasonCode ALTER
        // raises a duplicate-column error that is ignored, and the two witness ALTERs succeed. On
        // an install whose table predates ReasonCode, all three succeed. Entries for tables that
        // TABLES does not create, such as ProductMirror, CustomerMirror or BrokeredMessage, take
        // the missing-table branch when that table is absent.
        COLUMNS.forEach { sql ->
            try {
                // Each ALTER has its own try, so one skipped column does not stop the rest of the
                // list. SQLite only accepts ADD COLUMN with NOT NULL when a non-null default is
                // given, and every NOT NULL entry here supplies one. Existing rows take that
                // default. For example, HasPendingPhotos reads 0 and
                // DelayedCheckoutBuzzerCutoffSeconds reads 30 on rows written before the column
                // existed.
                driver.execute(null, sql, 0)
            } catch (e: Exception) {
                // Column already present, or its table doesn't exist on this install. Ignore.
                if (!e.isDuplicateColumn() && !e.isMissingTable()) throw e
            }
        }
        // Drop obsolete indexes; customerpackagebalance_issue is recreated from INDEXES below.
        driver.execute(null, "DROP INDEX IF EXISTS customerpackagebalance_issue", 0)
        // Dropped and not recreated under this name. INDEXES holds compliancelog_dedup_lot, a
        // unique index on ComplianceLogMirror over TicketId, ProductId, Action and BatchNo. Action
        // and BatchNo come from COLUMNS, so that index can only be built after the column step.
        // DROP INDEX IF EXISTS does nothing when the index is absent, so fresh installs and repeat
        // calls pass straight through.
        driver.execute(null, "DROP INDEX IF EXISTS compliancelog_dedup", 0)
        // Also dropped without recreation under this name. On CommissionRecordMirror, INDEXES
        // builds commissionrecord_line, unique over TicketId, LineItemId, Role and Kind, all three
        // of the latter being columns COLUMNS may have just added.
        driver.execute(null, "DROP INDEX IF EXISTS commissionrecord_dedup", 0)
        // Must come after COLUMNS and before INDEXES. Rows that predate LineItemId, Role and Kind
        // all receive '', 'Provider' and 'Earning' from the defaults. Two such rows on ticket T1
        // would therefore share the key (T1, '', Provider, Earning), and building the unique
        // commissionrecord_line index would fail with a constraint error that the index loop
        // rethrows. Copying the record id in turns records R1 and R2 into (T1, R1, …) and (T1, R2,
        // …). Rows with a non-empty line id, and rows of any other Kind, are not touched. Each
        // call rewrites whatever Earning rows have an empty line id at that moment.
        try {
            // Earning rows without a line id get their own record id as line id.
            driver.execute(
                null,
                "UPDATE CommissionRecordMirror SET LineItemId = CommissionRecordId " +
                    "WHERE LineItemId = '' AND Kind = 'Earning'",
                0
            )
        } catch (e: Exception) {
            // Only a missing table is tolerated here. Any other failure of the UPDATE escapes
            // apply with columns already added and old indexes already dropped, but new indexes
            // not yet built. apply opens no transaction of its own, so those earlier changes stay.
            // Because every earlier step tolerates repetition, calling apply again resumes from
            // the start.
            if (!e.isMissingTable()) throw e
        }
        // Runs last because several entries index columns that only COLUMNS adds on older
        // installs, such as product_tillcontrolled on ProductMirror(IsTillControlled) and
        // customer_no on CustomerMirror(No). Run any earlier, SQLite would report no such column,
        // which neither helper matches, so apply would throw. CREATE INDEX IF NOT EXISTS checks
        // only the index name, not its column list. That is why an existing
        // customerpackagebalance_issue has to be dropped above for its new definition to take
        // effect.
        INDEXES.forEach { sql ->
            try {
                // Each index gets its own try, so a skipped one does not block the rest. A UNIQUE
                // index cannot be built over rows that already break it. SQLite then raises a
                // constraint error, which is not skipped. Examples are two VehicleMirror rows with
                // the same PlateNo for vehicle_plate, or two QueueTicketMirror rows with the same
                // StoreId, QueueDate and No for queueticket_no.
                driver.execute(null, sql, 0)
            } catch (e: Exception) {
                // Only a missing table is skipped. On an install without ReceiptMirror, for
                // instance, receipt_vehicle is not created and apply carries on. A later call
                // creates the index once the table exists, because nothing records that it was
                // skipped.
                if (!e.isMissingTable()) throw e
            }
        }
    }

    /**
     * Tests the exception's own message for the phrase of SQLite's duplicate column name error,
     * ignoring case. Only the message is read, never the cause. An exception with a null message,
     * or a wrapper whose message lacks the phrase, yields false, so the caller rethrows it.
     */
    private fun Exception.isDuplicateColumn(): Boolean =
        message?.contains("duplicate column", ignoreCase = true) == true

    /**
     * The same substring test for no such table. It does not match no such column or no such
     * index. An index that names an absent column on an existing table therefore still fails apply
     * instead of being skipped.
     */
    private fun Exception.isMissingTable(): Boolean =
        message?.contains("no such table", ignoreCase = true) == true

    // ── New tables ────────────────────────────────────────────────────────────
    // Each new entity's mirror table(s). Only tables that don't exist on older installs
    // need to be created; new columns on EXISTING entities are added in COLUMNS below.
    private val TABLES = listOf("""
CREATE TABLE IF NOT EXISTS TableSessionMirror (
    TableSessionId TEXT NOT NULL PRIMARY KEY,
    Json TEXT NOT NULL,
    DiningTableId TEXT,
    Status TEXT,
    TicketId TEXT,
    TableGroupId TEXT,
    Timestamp TEXT,
    SyncStatus TEXT NOT NULL DEFAULT 'PendingPush',
    LastSyncDirection TEXT NOT NULL DEFAULT 'None',
    DrainedTimestamp TEXT,
    LastSyncError TEXT
);""","""
CREATE TABLE IF NOT EXISTS CashDrawerEventMirror (
    CashDrawerEventId TEXT NOT NULL PRIMARY KEY,
    AccountNo TEXT NOT NULL,
    StoreId TEXT NOT NULL,
    DeviceId TEXT NOT NULL,
    SalesTillId TEXT NOT NULL,
    CashierId TEXT NOT NULL,
    ApprovedById TEXT,
    Trigger TEXT NOT NULL,
    OperationId TEXT NOT NULL,
    ReasonCode TEXT,
    Note TEXT,
    RequestedAt TEXT NOT NULL,
    HardwareTarget TEXT NOT NULL,
    CommandAcceptedAt TEXT,
    OpenedAt TEXT,
    ClosedAt TEXT,
    ClosureConfirmation TEXT,
    Outcome TEXT NOT NULL,
    Error TEXT,
    Revision INTEGER NOT NULL,
    CommandOutcome TEXT,
    UploadedRevision INTEGER NOT NULL DEFAULT 0,
    UNIQUE (AccountNo, SalesTillId, OperationId)
);""","""
CREATE TABLE IF NOT EXISTS ShoppingVoucherDrainClaim (OperationId TEXT NOT NULL, OutboxId INTEGER NOT NULL, PRIMARY KEY (OperationId, OutboxId))""","""
CREATE TABLE IF NOT EXISTS ShoppingVoucherCompletion (OperationId TEXT NOT NULL PRIMARY KEY, Scope TEXT NOT NULL, RequestJson TEXT NOT NULL, PreparedJson TEXT NOT NULL, AuthorizationJson TEXT NOT NULL)""","""
CREATE TABLE IF NOT EXISTS ShoppingVoucherServerRecord (Scope TEXT NOT NULL, Entity TEXT NOT NULL, EntityId TEXT NOT NULL, Json TEXT NOT NULL, PRIMARY KEY (Scope, Entity, EntityId))""","""
CREATE TABLE IF NOT EXISTS ShoppingVoucherPending (
    Scope TEXT NOT NULL PRIMARY KEY,
    OperationId TEXT NOT NULL,
    RequestJson TEXT NOT NULL,
    PreparedJson TEXT NOT NULL,
    AuthorizationJson TEXT,
    LocalComplete INTEGER NOT NULL DEFAULT 0
)""","""
CREATE TABLE IF NOT EXISTS ShoppingVoucherEffect (
    Scope TEXT NOT NULL,
    EffectId TEXT NOT NULL,
    State TEXT NOT NULL,
    PRIMARY KEY (Scope, EffectId)
)""","""
        CREATE TABLE IF NOT EXISTS ParkedTicketMirror (
            ParkedTicketId TEXT NOT NULL PRIMARY KEY,
            Name TEXT NOT NULL,
            LinesJson TEXT NOT NULL,
            ItemCount INTEGER NOT NULL,
            Total TEXT NOT NULL,
            SavedAt INTEGER NOT NULL
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS CancellationLogMirror (
            CancellationLogId TEXT NOT NULL PRIMARY KEY,
            Action TEXT NOT NULL,
            TicketId TEXT,
            TicketNo TEXT,
            LineItemId TEXT,
            ProductId TEXT,
            ProductName TEXT,
            Quantity TEXT,
            UnitPrice TEXT,
            Amount TEXT,
            Reason TEXT,
            CashierId TEXT NOT NULL,
            CashierName TEXT,
            SupervisorId TEXT,
            SupervisorName TEXT,
            SalesTillId TEXT NOT NULL,
            DeviceId TEXT,
            StoreId TEXT,
            DurationSeconds INTEGER,
            LogTs TEXT NOT NULL,
            Drained INTEGER NOT NULL DEFAULT 0,
            ReasonCode TEXT
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS KitchenOrderMirror (
            KitchenOrderId TEXT NOT NULL PRIMARY KEY,
            Json TEXT NOT NULL,
            CreatedAt TEXT NOT NULL,
            Drained INTEGER NOT NULL DEFAULT 0
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS CashMovementMirror (
            CashMovementId TEXT NOT NULL PRIMARY KEY,
            SalesTillId TEXT NOT NULL,
            MovementType TEXT NOT NULL,
            Amount TEXT NOT NULL,
            Note TEXT,
            MovementTs TEXT NOT NULL,
            MovementDay TEXT NOT NULL,
            PerformedById TEXT,
            PerformedByName TEXT,
            Drained INTEGER NOT NULL DEFAULT 0,
            Category TEXT,
            Title TEXT,
            ReferenceNo TEXT,
            AttachmentsJson TEXT,
            HasPendingPhotos INTEGER NOT NULL DEFAULT 0
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS PassThroughBalancePhotoMirror (
            PhotoId TEXT NOT NULL PRIMARY KEY,
            SupplierId TEXT NOT NULL,
            SupplierName TEXT NOT NULL,
            PhotoDay TEXT NOT NULL,
            TakenAtTs TEXT NOT NULL,
            LocalPath TEXT,
            StoreId TEXT NOT NULL DEFAULT '',
            DeclaredBalance TEXT,
            Note TEXT,
            CapturedById TEXT,
            CapturedByName TEXT,
            SalesTillId TEXT,
            TillNo TEXT,
            Uploaded INTEGER NOT NULL DEFAULT 0,
            IsTillClosing INTEGER NOT NULL DEFAULT 0
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS PassThroughProviderMirror (
            SupplierId TEXT NOT NULL PRIMARY KEY,
            Name TEXT NOT NULL,
            Code TEXT NOT NULL DEFAULT '',
            Mode TEXT NOT NULL DEFAULT 'Prepaid'
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS TillStockMovementMirror (
            TillStockMovementId TEXT NOT NULL PRIMARY KEY,
            Json TEXT NOT NULL,
            SalesTillId TEXT NOT NULL,
            DeviceId TEXT NOT NULL,
            MovementType TEXT NOT NULL,
            ProductId TEXT NOT NULL,
            MovementTs TEXT NOT NULL,
            SyncStatus TEXT NOT NULL DEFAULT 'PendingPush',
            LastSyncDirection TEXT NOT NULL DEFAULT 'None',
            DrainedTimestamp TEXT,
            LastSyncError TEXT
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS TillStockTransferMirror (
            TillStockTransferId TEXT NOT NULL PRIMARY KEY,
            Json TEXT NOT NULL,
            FromTillId TEXT NOT NULL,
            ToTillId TEXT NOT NULL,
            TransferStatus TEXT NOT NULL,
            SyncStatus TEXT NOT NULL DEFAULT 'PendingPush',
            LastSyncDirection TEXT NOT NULL DEFAULT 'None',
            DrainedTimestamp TEXT,
            LastSyncError TEXT
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS GoldRateMirror (
            GoldRateId TEXT NOT NULL PRIMARY KEY,
            Json TEXT NOT NULL,
            Date TEXT NOT NULL,
            PurityCode TEXT NOT NULL,
            StoreId TEXT,
            QuotedAt TEXT,
            IsDiscontinued INTEGER NOT NULL DEFAULT 0
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS GoldBuyBackMirror (
            GoldBuyBackId TEXT NOT NULL PRIMARY KEY,
            Json TEXT NOT NULL,
            No TEXT,
            Date TEXT,
            SalesTillId TEXT,
            Status TEXT,
            TotalAmount TEXT,
            Timestamp TEXT,
            SyncStatus TEXT NOT NULL DEFAULT 'PendingPush',
            LastSyncDirection TEXT NOT NULL DEFAULT 'None',
            DrainedTimestamp TEXT,
            LastSyncError TEXT
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS GoldBuyBackPhotoMirror (
            PhotoId TEXT NOT NULL PRIMARY KEY,
            GoldBuyBackId TEXT NOT NULL,
            Kind TEXT NOT NULL,
            LocalPath TEXT,
            StoreId TEXT NOT NULL DEFAULT '',
            Uploaded INTEGER NOT NULL DEFAULT 0,
            Attempts INTEGER NOT NULL DEFAULT 0,
            LastError TEXT,
            CreatedAt TEXT NOT NULL
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS TradeInAllocation (
            AllocationId TEXT NOT NULL PRIMARY KEY,
            GoldBuyBackId TEXT NOT NULL,
            BuyBackNo TEXT NOT NULL DEFAULT '',
            DraftId TEXT,
            CustomerId TEXT,
            OwnerCashierId TEXT,
            OwnerCashierName TEXT,
            TerminalId TEXT,
            Value TEXT NOT NULL,
            NetWeightGrams TEXT NOT NULL DEFAULT '0',
            Applied TEXT NOT NULL DEFAULT '0',
            Payout TEXT NOT NULL DEFAULT '0',
            PayoutMethod TEXT,
            PayoutReference TEXT,
            Retained TEXT NOT NULL DEFAULT '0',
            State TEXT NOT NULL,
            OperationId TEXT,
            TicketId TEXT,
            Seq INTEGER NOT NULL DEFAULT 0,
            Version INTEGER NOT NULL DEFAULT 1,
            Note TEXT,
            UpdatedAt TEXT NOT NULL
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS PieceLeaseMirror (
            LeaseId TEXT NOT NULL PRIMARY KEY,
            PieceId TEXT NOT NULL,
            ProductId TEXT,
            GrantedAt TEXT NOT NULL,
            GrantedElapsedMillis INTEGER NOT NULL,
            BootId TEXT NOT NULL,
            DurationSeconds INTEGER NOT NULL,
            ReleasedAt TEXT,
            ReleaseReason TEXT
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS PosDeviceFlagMirror (
            PosDeviceId TEXT NOT NULL,
            FlagKey TEXT NOT NULL,
            FlagValue TEXT,
            PRIMARY KEY (PosDeviceId, FlagKey)
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS InventoryLotMirror (
            InventoryLotId TEXT NOT NULL PRIMARY KEY,
            ProductId TEXT NOT NULL,
            Json TEXT NOT NULL,
            LotNo TEXT NOT NULL,
            ExpiryDate TEXT,
            BatchStatus TEXT NOT NULL,
            Quantity TEXT NOT NULL
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS DrugLabelMirror (
            DrugLabelId TEXT NOT NULL PRIMARY KEY,
            ProductId TEXT NOT NULL,
            Json TEXT NOT NULL
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS DrugInteractionMirror (
            DrugInteractionId TEXT NOT NULL PRIMARY KEY,
            Json TEXT NOT NULL,
            IsActive INTEGER NOT NULL DEFAULT 1
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS PatientAllergyMirror (
            PatientAllergyId TEXT NOT NULL PRIMARY KEY,
            CustomerId TEXT NOT NULL,
            Json TEXT NOT NULL,
            IsActive INTEGER NOT NULL DEFAULT 1,
            Drained INTEGER NOT NULL DEFAULT 1
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS PatientMedicationMirror (
            PatientMedicationId TEXT NOT NULL PRIMARY KEY,
            CustomerId TEXT NOT NULL,
            Json TEXT NOT NULL,
            IsActive INTEGER NOT NULL DEFAULT 1
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS DiningTableMirror (
            DiningTableId TEXT NOT NULL PRIMARY KEY,
            Json TEXT NOT NULL,
            StoreId TEXT,
            No TEXT,
            Location TEXT,
            Seating INTEGER,
            IsDiscontinued INTEGER NOT NULL DEFAULT 0
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS DispensedDrugLabelMirror (
            DispensedDrugLabelId TEXT NOT NULL PRIMARY KEY,
            TicketId TEXT NOT NULL,
            LineItemId TEXT NOT NULL,
            Json TEXT NOT NULL,
            PrintCount INTEGER NOT NULL DEFAULT 0,
            Drained INTEGER NOT NULL DEFAULT 0
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS ComplianceLogMirror (
            ComplianceLogId TEXT NOT NULL PRIMARY KEY,
            TicketId TEXT NOT NULL,
            ProductId TEXT NOT NULL DEFAULT '',
            Json TEXT NOT NULL,
            Drained INTEGER NOT NULL DEFAULT 0
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS InsuranceClaimMirror (
            InsuranceClaimId TEXT NOT NULL PRIMARY KEY,
            TicketId TEXT NOT NULL,
            Json TEXT NOT NULL,
            Drained INTEGER NOT NULL DEFAULT 0
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS ClinicalAlertMirror (
            ClinicalAlertId TEXT NOT NULL PRIMARY KEY,
            TicketId TEXT NOT NULL,
            Json TEXT NOT NULL,
            Drained INTEGER NOT NULL DEFAULT 0
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS PatientConsentMirror (
            PatientConsentId TEXT NOT NULL PRIMARY KEY,
            CustomerId TEXT NOT NULL,
            Json TEXT NOT NULL,
            Drained INTEGER NOT NULL DEFAULT 0
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS ServiceDefinitionMirror (
            ServiceDefinitionId TEXT NOT NULL PRIMARY KEY,
            ProductId TEXT NOT NULL,
            Json TEXT NOT NULL,
            SortOrder INTEGER NOT NULL DEFAULT 0
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS ServiceIntervalMirror (
            ServiceIntervalId TEXT NOT NULL PRIMARY KEY,
            ProductId TEXT NOT NULL,
            Json TEXT NOT NULL,
            IsDiscontinued INTEGER NOT NULL DEFAULT 0
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS CommissionRuleMirror (
            CommissionRuleId TEXT NOT NULL PRIMARY KEY,
            ProductId TEXT NOT NULL,
            Json TEXT NOT NULL,
            IsActive INTEGER NOT NULL DEFAULT 1
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS StoreMirror (
            StoreId TEXT NOT NULL PRIMARY KEY,
            Json TEXT NOT NULL
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS VehicleMirror (
            VehicleId TEXT NOT NULL PRIMARY KEY,
            CustomerId TEXT NOT NULL,
            PlateNo TEXT NOT NULL,
            Json TEXT NOT NULL,
            IsDiscontinued INTEGER NOT NULL DEFAULT 0,
            Drained INTEGER NOT NULL DEFAULT 0
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS CommissionRecordMirror (
            CommissionRecordId TEXT NOT NULL PRIMARY KEY,
            TicketId TEXT NOT NULL,
            EmployeeId TEXT NOT NULL,
            ProductId TEXT NOT NULL,
            Json TEXT NOT NULL,
            Drained INTEGER NOT NULL DEFAULT 0,
            LineItemId TEXT NOT NULL DEFAULT '',
            Role TEXT NOT NULL DEFAULT 'Provider',
            Kind TEXT NOT NULL DEFAULT 'Earning'
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS ServicePackageMirror (
            ServicePackageId TEXT NOT NULL PRIMARY KEY,
            Json TEXT NOT NULL,
            IsActive INTEGER NOT NULL DEFAULT 1
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS AppointmentPolicyMirror (
            AppointmentPolicyId TEXT NOT NULL PRIMARY KEY,
            Json TEXT NOT NULL
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS ServiceAppointmentMirror (
            ServiceAppointmentId TEXT NOT NULL PRIMARY KEY,
            EmployeeId TEXT NOT NULL,
            StartEpochMillis INTEGER NOT NULL,
            Status TEXT NOT NULL,
            Json TEXT NOT NULL,
            SyncStatus TEXT NOT NULL DEFAULT 'Synced',
            LastSyncDirection TEXT NOT NULL DEFAULT 'None',
            DrainedTimestamp TEXT,
            LastSyncError TEXT,
            MutationVersion INTEGER NOT NULL DEFAULT 0
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS CustomerPackageBalanceMirror (
            CustomerPackageBalanceId TEXT NOT NULL PRIMARY KEY,
            CustomerId TEXT NOT NULL,
            ServicePackageId TEXT NOT NULL,
            TicketId TEXT NOT NULL,
            UsedSessions INTEGER NOT NULL,
            TotalSessions INTEGER NOT NULL,
            ExpiryEpochMillis INTEGER,
            Status TEXT NOT NULL,
            Json TEXT NOT NULL,
            SyncStatus TEXT NOT NULL DEFAULT 'Synced',
            LastSyncDirection TEXT NOT NULL DEFAULT 'None',
            DrainedTimestamp TEXT,
            LastSyncError TEXT,
            MutationVersion INTEGER NOT NULL DEFAULT 0,
            IssuanceOrdinal INTEGER NOT NULL DEFAULT 0
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS PackageRedemptionOperation (
            OperationId TEXT NOT NULL PRIMARY KEY,
            CustomerPackageBalanceId TEXT NOT NULL,
            Applied INTEGER NOT NULL,
            Error TEXT
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS PackageWalletEntryMirror (
            PackageWalletEntryId TEXT NOT NULL PRIMARY KEY,
            CustomerPackageBalanceId TEXT NOT NULL,
            CustomerId TEXT NOT NULL,
            Kind TEXT NOT NULL,
            OccurredEpochMillis INTEGER NOT NULL,
            NeedsDecision INTEGER NOT NULL DEFAULT 0,
            Json TEXT NOT NULL,
            Drained INTEGER NOT NULL DEFAULT 0
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS AppointmentDepositMirror (
            AppointmentDepositId TEXT NOT NULL PRIMARY KEY,
            ServiceAppointmentId TEXT NOT NULL,
            Kind TEXT NOT NULL,
            OccurredEpochMillis INTEGER NOT NULL,
            Json TEXT NOT NULL,
            Drained INTEGER NOT NULL DEFAULT 0
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS StaffScheduleMirror (
            StaffScheduleId TEXT NOT NULL PRIMARY KEY,
            EmployeeId TEXT NOT NULL,
            Json TEXT NOT NULL
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS OpenServiceTicketMirror (
            TransactionId TEXT NOT NULL PRIMARY KEY,
            Position INTEGER NOT NULL,
            IsActive INTEGER NOT NULL DEFAULT 0,
            LinesJson TEXT NOT NULL,
            Context TEXT NOT NULL
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS HeldServiceContextMirror (
            ParkedTicketId TEXT NOT NULL PRIMARY KEY,
            Payload TEXT NOT NULL
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS ServicePostChargeProgress (
            TicketId TEXT NOT NULL PRIMARY KEY,
            IssueBalancesComplete INTEGER NOT NULL DEFAULT 0,
            AppointmentComplete INTEGER NOT NULL DEFAULT 0,
            CommissionsComplete INTEGER NOT NULL DEFAULT 0,
            RedemptionsComplete INTEGER NOT NULL DEFAULT 0,
            FailedStep TEXT,
            LastError TEXT,
            RebookId TEXT,
            RebookContext TEXT
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS PromotionMirror (
            PromotionId TEXT NOT NULL PRIMARY KEY,
            Json TEXT NOT NULL,
            IsDiscontinued INTEGER NOT NULL DEFAULT 0
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS ReturnPolicyMirror (
            ReturnPolicyId TEXT NOT NULL PRIMARY KEY,
            Json TEXT NOT NULL
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS CouponUsageMirror (
            CouponUsageId TEXT NOT NULL PRIMARY KEY,
            Json TEXT NOT NULL,
            CouponId TEXT NOT NULL DEFAULT '',
            UsedOn TEXT NOT NULL DEFAULT '',
            ReceiptId TEXT NOT NULL DEFAULT ''
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS PromotionRedemptionMirror (
            PromotionRedemptionId TEXT NOT NULL PRIMARY KEY,
            Json TEXT NOT NULL
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS LoyaltyProgramPointMirror (
            LoyaltyProgramPointId TEXT NOT NULL PRIMARY KEY,
            Json TEXT NOT NULL,
            TicketId TEXT NOT NULL DEFAULT ''
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS LoyaltyEarnRuleMirror (
            LoyaltyEarnRuleId TEXT NOT NULL PRIMARY KEY,
            Json TEXT NOT NULL,
            IsDiscontinued INTEGER NOT NULL DEFAULT 0
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS UpsellPairingMirror (
            UpsellPairingId TEXT NOT NULL PRIMARY KEY,
            Json TEXT NOT NULL,
            IsActive INTEGER NOT NULL DEFAULT 1
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS UpsellEventMirror (
            UpsellEventId TEXT NOT NULL PRIMARY KEY,
            Json TEXT NOT NULL
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS PaymentAuditLogMirror (
            PaymentAuditLogId TEXT NOT NULL PRIMARY KEY,
            Json TEXT NOT NULL,
            PaymentId TEXT
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS BuffetPackageMirror (
            BuffetPackageId TEXT NOT NULL PRIMARY KEY,
            Code TEXT NOT NULL,
            Json TEXT NOT NULL,
            SortOrder INTEGER NOT NULL DEFAULT 0,
            IsActive INTEGER NOT NULL DEFAULT 1
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS BuffetGuestCategoryMirror (
            BuffetGuestCategoryId TEXT NOT NULL PRIMARY KEY,
            Code TEXT NOT NULL,
            Json TEXT NOT NULL,
            SortOrder INTEGER NOT NULL DEFAULT 0,
            IsActive INTEGER NOT NULL DEFAULT 1
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS BuffetPricingRuleMirror (
            BuffetPricingRuleId TEXT NOT NULL PRIMARY KEY,
            BuffetPackageId TEXT NOT NULL,
            BuffetGuestCategoryId TEXT NOT NULL,
            Json TEXT NOT NULL
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS BuffetHolidayMirror (
            BuffetHolidayId TEXT NOT NULL PRIMARY KEY,
            HolidayDate TEXT NOT NULL,
            StoreId TEXT NOT NULL,
            Json TEXT NOT NULL
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS QueueTicketMirror (
            QueueTicketId TEXT NOT NULL PRIMARY KEY,
            StoreId TEXT NOT NULL,
            QueueDate TEXT NOT NULL,
            No TEXT NOT NULL,
            TicketId TEXT,
            Json TEXT NOT NULL,
            Drained INTEGER NOT NULL DEFAULT 0
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS SettingMirror (
            SettingId TEXT NOT NULL PRIMARY KEY,
            SettingKey TEXT,
            SettingValue TEXT
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS CategoryMirror (
            CategoryId TEXT NOT NULL PRIMARY KEY,
            Json TEXT NOT NULL,
            Name TEXT,
            IsDiscontinued INTEGER NOT NULL DEFAULT 0
        )
        """,
        """
        CREATE TABLE IF NOT EXISTS ProductBarcodeMirror (
            Barcode TEXT NOT NULL PRIMARY KEY,
            ProductId TEXT NOT NULL
        )
        """,
    )

    // ── Columns to add to existing tables ─────────────────────────────────────
    private val COLUMNS = listOf(
        "ALTER TABLE CancellationLogMirror ADD COLUMN ReasonCode TEXT",
        "ALTER TABLE CancellationLogMirror ADD COLUMN WitnessId TEXT",
        "ALTER TABLE CancellationLogMirror ADD COLUMN WitnessName TEXT",
        "ALTER TABLE CashMovementMirror ADD COLUMN Category TEXT",
        "ALTER TABLE CashMovementMirror ADD COLUMN Title TEXT",
        "ALTER TABLE CashMovementMirror ADD COLUMN ReferenceNo TEXT",
        "ALTER TABLE CashMovementMirror ADD COLUMN AttachmentsJson TEXT",
        "ALTER TABLE CashMovementMirror ADD COLUMN HasPendingPhotos INTEGER NOT NULL DEFAULT 0",
        "ALTER TABLE ProductMirror ADD COLUMN IsTillControlled INTEGER NOT NULL DEFAULT 0",
        "ALTER TABLE CustomerMirror ADD COLUMN IcNumber TEXT",
        "ALTER TABLE CustomerMirror ADD COLUMN No TEXT",
        "ALTER TABLE CustomerMirror ADD COLUMN IsDiscontinued INTEGER NOT NULL DEFAULT 0",
        "ALTER TABLE CustomerMirror ADD COLUMN NationalId TEXT",
        "ALTER TABLE CustomerMirror ADD COLUMN PassportNumber TEXT",
        "ALTER TABLE ComplianceLogMirror ADD COLUMN ProductId TEXT NOT NULL DEFAULT ''",
        "ALTER TABLE ComplianceLogMirror ADD COLUMN Action TEXT NOT NULL DEFAULT 'Dispense'",
        "ALTER TABLE ComplianceLogMirror ADD COLUMN BatchNo TEXT NOT NULL DEFAULT ''",
        "ALTER TABLE PosDeviceMirror ADD COLUMN DefaultStartFloat TEXT",
        "ALTER TABLE PosDeviceMirror ADD COLUMN RetentionDays INTEGER",
        "ALTER TABLE PosDeviceMirror ADD COLUMN DelayedCheckoutBuzzerEnabled INTEGER NOT NULL DEFAULT 0",
        "ALTER TABLE PosDeviceMirror ADD COLUMN DelayedCheckoutBuzzerCutoffSeconds INTEGER NOT NULL DEFAULT 30",
        "ALTER TABLE PosDeviceMirror ADD COLUMN DelayedCheckoutBuzzerLeadSeconds INTEGER NOT NULL DEFAULT 5",
        "ALTER TABLE PosDeviceMirror ADD COLUMN AllowPastDayReceiptLookup INTEGER NOT NULL DEFAULT 0",
        "ALTER TABLE ParkedTicketMirror ADD COLUMN JobStatus TEXT",
        "ALTER TABLE ParkedTicketMirror ADD COLUMN VehiclePlateNo TEXT",
        "ALTER TABLE ParkedTicketMirror ADD COLUMN QueueTicketId TEXT",
        "ALTER TABLE ParkedTicketMirror ADD COLUMN QueueNo TEXT",
        "ALTER TABLE ParkedTicketMirror ADD COLUMN TableSessionId TEXT",
        "ALTER TABLE ParkedTicketMirror ADD COLUMN HeldOffline INTEGER NOT NULL DEFAULT 0",
        "ALTER TABLE ParkedTicketMirror ADD COLUMN DroppedOffAt TEXT",
        "ALTER TABLE ParkedTicketMirror ADD COLUMN PromisedAt TEXT",
        "ALTER TABLE ReceiptMirror ADD COLUMN VehicleId TEXT",
        "ALTER TABLE ServiceAppointmentMirror ADD COLUMN MutationVersion INTEGER NOT NULL DEFAULT 0",
        "ALTER TABLE CustomerPackageBalanceMirror ADD COLUMN MutationVersion INTEGER NOT NULL DEFAULT 0",
        "ALTER TABLE CustomerPackageBalanceMirror ADD COLUMN IssuanceOrdinal INTEGER NOT NULL DEFAULT 0",
        "ALTER TABLE CommissionRecordMirror ADD COLUMN LineItemId TEXT NOT NULL DEFAULT ''",
        "ALTER TABLE CommissionRecordMirror ADD COLUMN Role TEXT NOT NULL DEFAULT 'Provider'",
        "ALTER TABLE CommissionRecordMirror ADD COLUMN Kind TEXT NOT NULL DEFAULT 'Earning'",
        "ALTER TABLE CouponUsageMirror ADD COLUMN CouponId TEXT NOT NULL DEFAULT ''",
        "ALTER TABLE CouponUsageMirror ADD COLUMN UsedOn TEXT NOT NULL DEFAULT ''",
        "ALTER TABLE CouponUsageMirror ADD COLUMN ReceiptId TEXT NOT NULL DEFAULT ''",
        "ALTER TABLE LoyaltyProgramPointMirror ADD COLUMN TicketId TEXT NOT NULL DEFAULT ''",
        "ALTER TABLE BrokeredMessage ADD COLUMN LastAttemptAt TEXT",
        "ALTER TABLE PassThroughBalancePhotoMirror ADD COLUMN IsTillClosing INTEGER NOT NULL DEFAULT 0",
    )

    /**
     * Each entry is guarded by IF NOT EXISTS and run in list order. Entries marked UNIQUE also
     * restrict data once they are built, and later inserts that break them fail. queueticket_no
     * allows one No per StoreId and QueueDate. tradein_alloc_buyback allows one allocation per
     * GoldBuyBackId, and insuranceclaim_ticket one claim per TicketId.
     * customerpackagebalance_issue lets rows share TicketId, ServicePackageId and CustomerId only
     * when their IssuanceOrdinal differs, for example ordinals 0 and 1. Unlike TABLES, these
     * strings are passed without trimIndent. Their extra whitespace is ignored by SQLite.
     */
    private val INDEXES = listOf(
        """
    CREATE INDEX IF NOT EXISTS cashdrawer_unresolved ON CashDrawerEventMirror(AccountNo, DeviceId, Outcome)
    """,
        """
    CREATE INDEX IF NOT EXISTS cashdrawer_pending ON CashDrawerEventMirror(AccountNo, Revision, UploadedRevision)
    """,
        "CREATE INDEX IF NOT EXISTS payment_audit_payment ON PaymentAuditLogMirror(PaymentId)",
        "CREATE INDEX IF NOT EXISTS cashmovement_drained ON CashMovementMirror(Drained, MovementTs)",
        "CREATE INDEX IF NOT EXISTS cashmovement_till ON CashMovementMirror(SalesTillId)",
        "CREATE INDEX IF NOT EXISTS kitchenorder_drained ON KitchenOrderMirror(Drained, CreatedAt)",
        "CREATE INDEX IF NOT EXISTS cashmovement_pendingphotos ON CashMovementMirror(HasPendingPhotos)",
        "CREATE INDEX IF NOT EXISTS passthroughphoto_pending ON PassThroughBalancePhotoMirror(Uploaded, TakenAtTs)",
        "CREATE INDEX IF NOT EXISTS passthroughphoto_supplier_day ON PassThroughBalancePhotoMirror(SupplierId, PhotoDay)",
        "CREATE INDEX IF NOT EXISTS passthroughprovider_name ON PassThroughProviderMirror(Name)",
        "CREATE INDEX IF NOT EXISTS tillstock_movement_till ON TillStockMovementMirror(SalesTillId)",
        "CREATE INDEX IF NOT EXISTS tillstock_movement_device_type ON TillStockMovementMirror(DeviceId, MovementType)",
        "CREATE INDEX IF NOT EXISTS tillstock_transfer_from ON TillStockTransferMirror(FromTillId)",
        "CREATE INDEX IF NOT EXISTS tillstock_transfer_to ON TillStockTransferMirror(ToTillId)",
        "CREATE INDEX IF NOT EXISTS product_tillcontrolled ON ProductMirror(IsTillControlled)",
        "CREATE INDEX IF NOT EXISTS category_name ON CategoryMirror(Name)",
        "CREATE INDEX IF NOT EXISTS customer_no ON CustomerMirror(No)",
        "CREATE INDEX IF NOT EXISTS inventorylot_product ON InventoryLotMirror(ProductId, ExpiryDate)",
        "CREATE INDEX IF NOT EXISTS druglabel_product ON DrugLabelMirror(ProductId)",
        "CREATE INDEX IF NOT EXISTS patientallergy_customer ON PatientAllergyMirror(CustomerId)",
        "CREATE INDEX IF NOT EXISTS patientmedication_customer ON PatientMedicationMirror(CustomerId)",
        "CREATE INDEX IF NOT EXISTS diningtable_store ON DiningTableMirror(StoreId, IsDiscontinued)",
        "CREATE INDEX IF NOT EXISTS dispensedlabel_ticket ON DispensedDrugLabelMirror(TicketId)",
        "CREATE INDEX IF NOT EXISTS dispensedlabel_drained ON DispensedDrugLabelMirror(Drained)",
        "CREATE INDEX IF NOT EXISTS compliancelog_drained ON ComplianceLogMirror(Drained)",
        "CREATE INDEX IF NOT EXISTS insuranceclaim_drained ON InsuranceClaimMirror(Drained)",
        "CREATE UNIQUE INDEX IF NOT EXISTS compliancelog_dedup_lot ON ComplianceLogMirror(TicketId, ProductId, Action, BatchNo)",
        "CREATE UNIQUE INDEX IF NOT EXISTS insuranceclaim_ticket ON InsuranceClaimMirror(TicketId)",
        "CREATE INDEX IF NOT EXISTS clinicalalert_ticket ON ClinicalAlertMirror(TicketId)",
        "CREATE INDEX IF NOT EXISTS clinicalalert_drained ON ClinicalAlertMirror(Drained)",
        "CREATE INDEX IF NOT EXISTS patientconsent_customer ON PatientConsentMirror(CustomerId)",
        "CREATE INDEX IF NOT EXISTS patientconsent_drained ON PatientConsentMirror(Drained)",
        "CREATE INDEX IF NOT EXISTS IX_CouponUsageMirror_Coupon ON CouponUsageMirror(CouponId, UsedOn)",
        "CREATE INDEX IF NOT EXISTS IX_LoyaltyProgramPointMirror_Ticket ON LoyaltyProgramPointMirror(TicketId)",
        "CREATE INDEX IF NOT EXISTS servicedefinition_product ON ServiceDefinitionMirror(ProductId)",
        "CREATE INDEX IF NOT EXISTS serviceinterval_product ON ServiceIntervalMirror(ProductId)",
        "CREATE INDEX IF NOT EXISTS receipt_vehicle ON ReceiptMirror(VehicleId, Timestamp)",
        "CREATE INDEX IF NOT EXISTS commissionrule_product ON CommissionRuleMirror(ProductId)",
        "CREATE UNIQUE INDEX IF NOT EXISTS vehicle_plate ON VehicleMirror(PlateNo)",
        "CREATE INDEX IF NOT EXISTS vehicle_customer ON VehicleMirror(CustomerId)",
        "CREATE INDEX IF NOT EXISTS vehicle_drained ON VehicleMirror(Drained)",
        "CREATE INDEX IF NOT EXISTS commissionrecord_drained ON CommissionRecordMirror(Drained)",
        "CREATE UNIQUE INDEX IF NOT EXISTS commissionrecord_line ON CommissionRecordMirror(TicketId, LineItemId, Role, Kind)",
        "CREATE INDEX IF NOT EXISTS packagewalletentry_balance ON PackageWalletEntryMirror(CustomerPackageBalanceId, OccurredEpochMillis)",
        "CREATE INDEX IF NOT EXISTS packagewalletentry_customer ON PackageWalletEntryMirror(CustomerId, OccurredEpochMillis)",
        "CREATE INDEX IF NOT EXISTS packagewalletentry_drained ON PackageWalletEntryMirror(Drained)",
        "CREATE INDEX IF NOT EXISTS packagewalletentry_decision ON PackageWalletEntryMirror(NeedsDecision)",
        "CREATE INDEX IF NOT EXISTS appointmentdeposit_appointment ON AppointmentDepositMirror(ServiceAppointmentId, OccurredEpochMillis)",
        "CREATE INDEX IF NOT EXISTS appointmentdeposit_drained ON AppointmentDepositMirror(Drained)",
        "CREATE INDEX IF NOT EXISTS staffschedule_employee ON StaffScheduleMirror(EmployeeId)",
        "CREATE INDEX IF NOT EXISTS serviceappointment_today ON ServiceAppointmentMirror(StartEpochMillis, Status)",
        "CREATE INDEX IF NOT EXISTS serviceappointment_employee_today ON ServiceAppointmentMirror(EmployeeId, StartEpochMillis, Status)",
        "CREATE INDEX IF NOT EXISTS serviceappointment_syncstatus ON ServiceAppointmentMirror(SyncStatus)",
        "CREATE UNIQUE INDEX IF NOT EXISTS customerpackagebalance_issue ON CustomerPackageBalanceMirror(TicketId, ServicePackageId, CustomerId, IssuanceOrdinal)",
        "CREATE INDEX IF NOT EXISTS customerpackagebalance_customer ON CustomerPackageBalanceMirror(CustomerId, Status)",
        "CREATE INDEX IF NOT EXISTS customerpackagebalance_syncstatus ON CustomerPackageBalanceMirror(SyncStatus)",
        "CREATE INDEX IF NOT EXISTS goldrate_date_purity ON GoldRateMirror(Date, PurityCode)",
        "CREATE INDEX IF NOT EXISTS goldbuyback_till_date ON GoldBuyBackMirror(SalesTillId, Date)",
        "CREATE INDEX IF NOT EXISTS goldbuyback_syncstatus ON GoldBuyBackMirror(SyncStatus)",
        "CREATE INDEX IF NOT EXISTS goldbuybackphoto_pending ON GoldBuyBackPhotoMirror(Uploaded, CreatedAt)",
        "CREATE INDEX IF NOT EXISTS goldbuybackphoto_buyback ON GoldBuyBackPhotoMirror(GoldBuyBackId)",
        "CREATE UNIQUE INDEX IF NOT EXISTS tradein_alloc_buyback ON TradeInAllocation(GoldBuyBackId)",
        "CREATE INDEX IF NOT EXISTS tradein_alloc_draft ON TradeInAllocation(DraftId, State)",
        "CREATE INDEX IF NOT EXISTS tradein_alloc_state ON TradeInAllocation(State)",
        "CREATE INDEX IF NOT EXISTS pieceleasemirror_piece ON PieceLeaseMirror(PieceId, ReleasedAt)",
        "CREATE INDEX IF NOT EXISTS pieceleasemirror_product ON PieceLeaseMirror(ProductId, ReleasedAt)",
        "CREATE INDEX IF NOT EXISTS buffetpackage_active ON BuffetPackageMirror(IsActive, SortOrder)",
        "CREATE INDEX IF NOT EXISTS buffetguestcategory_active ON BuffetGuestCategoryMirror(IsActive, SortOrder)",
        "CREATE INDEX IF NOT EXISTS buffetpricingrule_package ON BuffetPricingRuleMirror(BuffetPackageId)",
        "CREATE INDEX IF NOT EXISTS buffetholiday_date ON BuffetHolidayMirror(HolidayDate)",
        "CREATE INDEX IF NOT EXISTS queueticket_store_day ON QueueTicketMirror(StoreId, QueueDate)",
        "CREATE INDEX IF NOT EXISTS queueticket_drained ON QueueTicketMirror(Drained)",
        "CREATE INDEX IF NOT EXISTS queueticket_ticket ON QueueTicketMirror(TicketId)",
        "CREATE UNIQUE INDEX IF NOT EXISTS queueticket_no ON QueueTicketMirror(StoreId, QueueDate, No)",
        "CREATE INDEX IF NOT EXISTS productbarcode_product ON ProductBarcodeMirror(ProductId)",
    )
}
