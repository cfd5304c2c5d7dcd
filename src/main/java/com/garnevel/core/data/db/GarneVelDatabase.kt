/*
 * Declares the database entry point: an interface that hands out one generated query object per
 * table area, all built over a single SqlDriver. The companion builds both the schema and the
 * instance through generated extension functions on the interface's class. Callers create the
 * tables with Schema on a driver, then wrap that same driver with GarneVelDatabase(driver). Writes
 * made through different query objects can be grouped together because the interface is itself a
 * Transacter.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.garnevel.core.data.db.data.schema
import com.garnevel.core.data.db.data.newInstance

/**
 * Implementations come only from newInstance in the companion. Callers wrap writes that span
 * several of these query properties in one transaction block on the shared driver to make them
 * atomic.
 */
public interface GarneVelDatabase : Transacter {
  public val addOnMirrorQueries: AddOnMirrorQueries

  public val buffetMirrorQueries: BuffetMirrorQueries

  public val cancellationLogMirrorQueries: CancellationLogMirrorQueries

  public val cashDrawerEventMirrorQueries: CashDrawerEventMirrorQueries

  public val cashMovementMirrorQueries: CashMovementMirrorQueries

  public val categoryMirrorQueries: CategoryMirrorQueries

  public val couponMirrorQueries: CouponMirrorQueries

  public val customerMirrorQueries: CustomerMirrorQueries

  public val diningTableMirrorQueries: DiningTableMirrorQueries

  public val employeeMirrorQueries: EmployeeMirrorQueries

  public val goldMirrorQueries: GoldMirrorQueries

  public val jewelleryCustodyQueries: JewelleryCustodyQueries

  public val kitchenMirrorQueries: KitchenMirrorQueries

  public val kitchenOrderMirrorQueries: KitchenOrderMirrorQueries

  public val loyaltyEarnRuleMirrorQueries: LoyaltyEarnRuleMirrorQueries

  public val loyaltyProgramMirrorQueries: LoyaltyProgramMirrorQueries

  public val loyaltyProgramPointMirrorQueries: LoyaltyProgramPointMirrorQueries

  public val outboxQueries: OutboxQueries

  public val parkedTicketMirrorQueries: ParkedTicketMirrorQueries

  public val passThroughBalancePhotoMirrorQueries: PassThroughBalancePhotoMirrorQueries

  public val passThroughProviderMirrorQueries: PassThroughProviderMirrorQueries

  public val paymentTypeMirrorQueries: PaymentTypeMirrorQueries

  public val pharmacyMirrorQueries: PharmacyMirrorQueries

  public val posDeviceMirrorQueries: PosDeviceMirrorQueries

  public val pricingMirrorQueries: PricingMirrorQueries

  public val productBarcodeMirrorQueries: ProductBarcodeMirrorQueries

  public val productMirrorQueries: ProductMirrorQueries

  public val promotionMirrorQueries: PromotionMirrorQueries

  public val redemptionMirrorQueries: RedemptionMirrorQueries

  public val returnPolicyMirrorQueries: ReturnPolicyMirrorQueries

  public val returnsMirrorQueries: ReturnsMirrorQueries

  public val salesMirrorQueries: SalesMirrorQueries

  public val serviceMirrorQueries: ServiceMirrorQueries

  public val settingMirrorQueries: SettingMirrorQueries

  public val shoppingVoucherJournalQueries: ShoppingVoucherJournalQueries

  public val stallDayMirrorQueries: StallDayMirrorQueries

  public val stockTakeMirrorQueries: StockTakeMirrorQueries

  public val tableSessionMirrorQueries: TableSessionMirrorQueries

  public val taxMirrorQueries: TaxMirrorQueries

  public val tillMirrorQueries: TillMirrorQueries

  public val tillStockMirrorQueries: TillStockMirrorQueries

  public val tyreMirrorQueries: TyreMirrorQueries

  public val upsellMirrorQueries: UpsellMirrorQueries

  public val varianceMirrorQueries: VarianceMirrorQueries

  public companion object {
    /**
     * Re-read from the generated extension on every access. Its QueryResult.Value type means
     * create and migrate run synchronously on the driver, and they have to run before any query
     * object touches the tables.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = GarneVelDatabase::class.schema

    /**
     * Allows GarneVelDatabase(driver). Every query object above runs against this one driver, and
     * their listeners fire only for writes made through it.
     */
    public operator fun invoke(driver: SqlDriver): GarneVelDatabase = GarneVelDatabase::class.newInstance(driver)
  }
}
