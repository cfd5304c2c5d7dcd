/*
 * Draws the online shop as one composable that switches between Home, Menu, Today, Hours,
 * Pictures, Types and Name by a single saveable page value. The back handler and each page's
 * callbacks are what change that value. Shop state is collected once from the holder's shop view
 * model and passed to every page. The menu page collects its own state from the menu view model,
 * only while it is shown. Some moves must call the view model before the page changes: opening the
 * menu loads it, opening types starts a types edit, opening usual hours starts an hours edit, and
 * leaving Hours closes it.
 */
package com.garnevel.core.liteonline

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garnevel.core.designsystem.R as DesignR
import com.garnevel.core.designsystem.shoptypes.ShopTypeGrid
import com.garnevel.core.designsystem.shoptypes.ShopTypes

/**
 * The online shop: a home page with the shop's state and a row for each part of it (menu,
 * hours, pictures, types, name), and the pages those rows open. The menu opens [onMenu] when
 * the host has its own, else the availability list here.
 */
@Composable
fun OnlineShopScreen(
    client: OnlineShopClient,
    onBack: () -> Unit,
    onAppOrders: (() -> Unit)?,
    onBuyMoreSms: (() -> Unit)?,
    onShare: (String) -> Unit,
    onAddDish: () -> Unit,
    deviceName: String?,
    onEditPrice: ((String) -> Unit)? = null,
    onMenu: (() -> Unit)? = null,
    shopName: String? = null,
    onShopSaved: (OnlineShop) -> Unit = {},
) {
    // The factory lambda runs only when the ViewModelStoreOwner has no holder yet. The shop and
    // menu view models therefore outlive recomposition and configuration changes, and both are
    // built on the first client passed in.
    val holder = viewModel { OnlineShopHolder(client) }
    val shopVm = holder.shop
    val menuVm = holder.menu
    // Collection runs only while the lifecycle is at least STARTED, so shop state read here can
    // lag while the screen is in the background.
    val s by shopVm.state.collectAsStateWithLifecycle()
    // The page is kept in saved state, so the user comes back to the same page after the activity
    // is recreated. Plain remember would drop it back to Home.
    var page by rememberSaveable { mutableStateOf(OnlinePage.Home) }
    // This is keyed on the view model instance and sits outside the page switch. It runs when the
    // screen enters composition, including after recreation, but not on page changes.
    LaunchedEffect(shopVm) { shopVm.load() }
    val shop = s.shop
    // A shop that has not loaded yet has a null kind, so it counts as not retail and gets the
    // food-and-beverage colours until the load completes.
    val retail = shop?.kind == ShopKind.Retail
    val colors = if (retail) LiteOnlineColors.retail else LiteOnlineColors.fnb
    val home = { page = OnlinePage.Home }
    // Back is only intercepted off Home; on Home it passes through to the host. Hours goes back to
    // Today and closes the hours edit, the same as its own back action. Every other page returns
    // to Home.
    BackHandler(page != OnlinePage.Home) {
        if (page == OnlinePage.Hours) {
            shopVm.closeHours()
            page = OnlinePage.Today
        } else {
            page = OnlinePage.Home
        }
    }
    when (page) {
        OnlinePage.Home -> HomeContent(
            shopVm, s, colors, deviceName, shopName, onBack,
            onOpen = { next ->
                when {
                    // When the host supplies its own menu, the page stays on Home and menuVm.load
                    // is never called from here.
                    next == OnlinePage.Menu && onMenu != null -> onMenu()
                    else -> {
                        // The menu is reloaded on every open, so a return visit reads the list
                        // again instead of showing the old rows.
                        if (next == OnlinePage.Menu) menuVm.load()
                        // A types edit is started each time the Types page opens, before the page
                        // switches.
                        if (next == OnlinePage.Types) shopVm.editTypes()
                        page = next
                    }
                }
            },
            onAppOrders = onAppOrders,
            onPaymentQr = onBuyMoreSms,
            onShare = onShare,
        )
        // Menu state is collected only inside this branch, so collection stops as soon as another
        // page is shown.
        OnlinePage.Menu -> {
            val menu by menuVm.state.collectAsStateWithLifecycle()
            // This holds the product id whose sheet is open, and null hides the sheet. Plain
            // remember resets it when the Menu page leaves composition or the activity is
            // recreated.
            var sheetFor by remember { mutableStateOf<String?>(null) }
            OnlineMenuContent(
                state = menu,
                colors = colors,
                deviceName = deviceName.orEmpty(),
                retail = retail,
                currency = shop?.currency ?: "MYR",
                onBack = home,
                onQuery = menuVm::setQuery,
                onFilter = menuVm::setFilter,
                onToggle = menuVm::toggle,
                onOpen = { sheetFor = it },
                onMore = menuVm::loadMore,
                onAddDish = onAddDish,
                onRetry = menuVm::load,
                onEditPrice = onEditPrice,
            )
            // The item is looked up by id in the current rows on each recomposition. If a reload
            // or filter change removes that product from the rows, the sheet disappears even
            // though sheetFor still holds the id.
            sheetFor?.let { id -> menu.items.firstOrNull { it.productId == id } }?.let { item ->
                SoldOutSheet(
                    client = client,
                    productId = item.productId,
                    name = item.name,
                    price = item.price,
                    currency = shop?.currency ?: "MYR",
                    onDismiss = { sheetFor = null },
                    colors = colors,
                    soldOutToday = item.soldOutToday,
                    online = item.online,
                    // The sheet saved the change itself; the list is read again to show it.
                    onChanged = { menuVm.load() },
                )
            }
        }
        // tomorrow() is read on every recomposition of this page rather than kept, so it follows
        // the view model's current state.
        OnlinePage.Today -> TodayContent(
            s = s,
            colors = colors,
            deviceName = deviceName,
            tomorrow = shopVm.tomorrow(),
            onBack = home,
            onPause = shopVm::pause,
            onPauseRest = shopVm::pauseRestOfToday,
            onResume = shopVm::resume,
            onToggleTomorrow = shopVm::toggleTomorrow,
            onAddClosed = shopVm::addClosedDays,
            onRemoveClosed = shopVm::removeClosedDays,
            onUsualHours = {
                shopVm.editHours()
                page = OnlinePage.Hours
            },
        )
        // Back from Hours closes the edit without saving. Save returns to Today only when
        // saveHours invokes the lambda it is given, so the page stays on Hours otherwise.
        OnlinePage.Hours -> HoursContent(
            s = s,
            colors = colors,
            deviceName = deviceName,
            onBack = {
                shopVm.closeHours()
                page = OnlinePage.Today
            },
            onChange = shopVm::changeHours,
            onSave = { shopVm.saveHours { page = OnlinePage.Today } },
        )
        // This holds the picture kind whose source dialog is open, and null hides the dialog. It
        // is plain remember, so it resets when the page leaves composition.
        OnlinePage.Pictures -> {
            var choosing by remember { mutableStateOf<ShopPictureKind?>(null) }
            // The picker hands over null bytes when the picture could not be read. That case goes
            // to pictureUnreadable and never reaches uploadPicture.
            val picker = rememberPicturePicker { kind, bytes ->
                if (bytes == null) shopVm.pictureUnreadable() else shopVm.uploadPicture(kind, bytes)
            }
            // Both URLs are null while the shop has not loaded, and also when that picture is not
            // set.
            val logo by rememberServerPicture(client, shop?.logoUrl)
            val photo by rememberServerPicture(client, shop?.shopPhotoUrl)
            ShopPicturesContent(
                s = s,
                colors = colors,
                deviceName = deviceName.orEmpty(),
                logo = logo,
                photo = photo,
                onBack = home,
                onChange = { choosing = it },
                onRemove = shopVm::removePicture,
            )
            // Each dialog action clears choosing before it starts the camera or gallery, so the
            // dialog is gone when the picker returns. The dialog gets LocalOnlineColors here
            // because this branch has no provider of its own around it.
            choosing?.let { kind ->
                CompositionLocalProvider(LocalOnlineColors provides colors) {
                    PictureSourceDialog(
                        onTake = { choosing = null; picker.take(kind) },
                        onPick = { choosing = null; picker.pick(kind) },
                        onDismiss = { choosing = null },
                    )
                }
            }
        }
        OnlinePage.Types -> TypesContent(s, colors, deviceName, shopVm, onBack = home)
        // The host hears about the saved shop first, and only then does the page return to Home.
        OnlinePage.Name -> NameContent(s, colors, deviceName, shopName, shopVm, onBack = home) { saved ->
            onShopSaved(saved)
            page = OnlinePage.Home
        }
    }
}

/**
 * The Home page. When the shop has not loaded yet, it shows only the error with a retry and, while
 * loading, a spinner. Once the shop is loaded it shows the status card, the screening banner, the
 * optional shopfront photo row and the card of rows, each row summarising one part of the shop.
 */
@Composable
private fun HomeContent(
    shopVm: OnlineShopViewModel,
    s: OnlineShopUiState,
    colors: LiteOnlineColors,
    deviceName: String?,
    shopName: String?,
    onBack: () -> Unit,
    onOpen: (OnlinePage) -> Unit,
    onAppOrders: (() -> Unit)?,
    onPaymentQr: (() -> Unit)?,
    onShare: (String) -> Unit,
) {
    val shop = s.shop
    // Screening state is collected from its own flow, separately from the shop state s. The banner
    // below takes its content from this flow and its visibility data from shop.screening.
    val screening by shopVm.screening.collectAsStateWithLifecycle()
    // The prepared reply photo goes to setReplyPhoto. A failed shot or pick, or a missing camera
    // permission, goes to replyPhotoProblem.
    val replyPicker = rememberScreeningPhotoPicker(shopVm::setReplyPhoto, shopVm::replyPhotoProblem)
    CompositionLocalProvider(LocalOnlineColors provides colors) {
        Column(Modifier.fillMaxSize().background(colors.ground)) {
            TopBar(stringResource(R.string.lon_title), onBack, deviceName)
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(start = 20.dp, top = 6.dp, end = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The error shows above the page even when the shop is loaded. A retry that calls
                // shopVm.load is offered only while there is no shop.
                s.error?.let {
                    OnlineError(
                        message = errorText(it),
                        modifier = Modifier.tag("onlineError"),
                        retry = if (shop == null) stringResource(R.string.lon_try_again) to shopVm::load else null,
                    )
                }
                // With no shop, the column lambda returns early so nothing below is drawn. If
                // there is also no error and nothing is loading, the page body stays empty.
                if (shop == null) {
                    if (s.loading) {
                        Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = colors.primary)
                        }
                    }
                    return@Column
                }
                StatusCard(shop, s, shopVm, onAppOrders)
                ScreeningBanner(
                    screening = shop.screening,
                    s = screening,
                    onReply = shopVm::setReply,
                    onPhoto = replyPicker.gallery,
                    onRemovePhoto = { shopVm.setReplyPhoto(null) },
                    onSend = shopVm::sendReply,
                )
                // The shopfront photo row appears only while screening is visible. It uses the
                // screening flow's busy flag and problem, not the shop state's.
                if (shop.screening.visible) {
                    ShopfrontPhotoRow(
                        hasPhoto = shop.shopfront.hasPhoto,
                        busy = screening.photoBusy,
                        problem = screening.photoProblem,
                        colors = colors,
                        onPhoto = ShopfrontSaveReference(shopVm),
                        onUnreadable = PhotoProblemReference(shopVm),
                        onRemove = ShopfrontRemoveReference(shopVm),
                    )
                }
                OnlineCard(padding = PaddingValues(horizontal = 14.dp, vertical = 2.dp)) {
                    // The subtitle is online and total counts followed by a plural. For example,
                    // online 12 and total 20 give "12 / 20 · " plus the retail or food plural
                    // chosen by 12.
                    OnlineRow(
                        title = stringResource(R.string.lon_row_menu),
                        subtitle = "${shop.online} / ${shop.total} · " + pluralStringResource(
                            if (shop.kind == ShopKind.Retail) R.plurals.lon_menu_count_retail else R.plurals.lon_menu_count_fnb,
                            shop.online,
                            shop.online,
                        ),
                        modifier = Modifier.tag("onlineRowMenu"),
                        onClick = { onOpen(OnlinePage.Menu) },
                    )
                    RowDivider()
                    OnlineRow(
                        title = stringResource(R.string.lon_row_hours),
                        subtitle = hoursSummary(shop.hours),
                        modifier = Modifier.tag("onlineRowHours"),
                        onClick = { onOpen(OnlinePage.Today) },
                    )
                    RowDivider()
                    // The checks run in order: both pictures, then logo only, then photo only,
                    // then neither. A shop with both never falls through to the single-picture
                    // texts.
                    OnlineRow(
                        title = stringResource(R.string.lon_row_pictures),
                        subtitle = stringResource(
                            when {
                                shop.logoUrl != null && shop.shopPhotoUrl != null -> R.string.lon_pictures_both
                                shop.logoUrl != null -> R.string.lon_pictures_logo_on
                                shop.shopPhotoUrl != null -> R.string.lon_pictures_photo_only
                                else -> R.string.lon_pictures_logo_none
                            },
                        ),
                        modifier = Modifier.tag("onlineRowPictures"),
                        onClick = { onOpen(OnlinePage.Pictures) },
                    )
                    RowDivider()
                    // This row has no click action when the host gives no payment QR callback. Its
                    // subtitle turns to the warning colour only when the shop has no QR.
                    OnlineRow(
                        title = stringResource(R.string.lon_row_qr),
                        subtitle = stringResource(if (shop.hasQr) R.string.lon_qr_duitnow else R.string.lon_qr_none),
                        modifier = Modifier.tag("onlineRowQr"),
                        subtitleColor = if (shop.hasQr) null else colors.warnInk,
                        onClick = onPaymentQr,
                    )
                    RowDivider()
                    // The order decides the text. needsQr wins over blocked, pickup is checked
                    // only when delivery is off, and self delivery only when delivery is on. This
                    // row gets no onClick, and only the blocked case is warning-coloured.
                    OnlineRow(
                        title = stringResource(R.string.lon_row_delivery),
                        subtitle = stringResource(
                            when {
                                shop.deliveryNeedsQr -> R.string.lon_delivery_needs_qr
                                shop.deliveryBlocked -> R.string.lon_delivery_blocked
                                !shop.delivery -> if (shop.pickup) R.string.lon_delivery_pickup else R.string.lon_delivery_off
                                shop.selfDelivery -> R.string.lon_delivery_self
                                else -> R.string.lon_delivery_rider
                            },
                        ),
                        modifier = Modifier.tag("onlineRowDelivery"),
                        subtitleColor = if (shop.deliveryBlocked) colors.warnInk else null,
                    )
                    RowDivider()
                    // Each type id is shown by its label when ShopTypes knows it and by the raw id
                    // when it does not. A null or empty list shows the no-types text.
                    OnlineRow(
                        title = stringResource(DesignR.string.shop_types_title),
                        subtitle = shop.types.orEmpty().map { id ->
                            ShopTypes.type(id)?.label?.let { stringResource(it) } ?: id
                        }.joinToString(", ").ifEmpty { stringResource(DesignR.string.shop_types_no_types) },
                        modifier = Modifier.tag("onlineRowTypes"),
                        onClick = { onOpen(OnlinePage.Types) },
                    )
                    RowDivider()
                    // The name saved on the server wins over the host's name. When both are null,
                    // the subtitle is null.
                    OnlineRow(
                        title = stringResource(R.string.lon_shop_name),
                        subtitle = shop.shopName ?: shopName,
                        modifier = Modifier.tag("onlineRowName"),
                        onClick = { onOpen(OnlinePage.Name) },
                    )
                    RowDivider()
                    // Without a share URL, the row shows the none text and gets a null onClick.
                    OnlineRow(
                        title = stringResource(R.string.lon_row_share),
                        subtitle = shop.shareUrl ?: stringResource(R.string.lon_share_none),
                        modifier = Modifier.tag("onlineRowShare"),
                        onClick = shop.shareUrl?.let { url -> { onShare(url) } },
                    )
                }
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

/** Whether the shop takes orders now, with pause and resume at hand; tapping it opens the orders. */
@Composable
private fun StatusCard(shop: OnlineShop, s: OnlineShopUiState, shopVm: OnlineShopViewModel, onOrders: (() -> Unit)?) {
    // Each status maps to a title, an optional line under it, and a dot colour. Open, Closed and
    // Paused drop the line when their time is null. HoursUnknown and Off always have one, and Off
    // picks its texts by takingOrders.
    val colors = LocalOnlineColors.current
    val (title, sub, dot) = when (shop.status) {
        ShopStatus.Open -> Triple(
            stringResource(R.string.lon_status_open_now),
            shop.closesAt?.let { stringResource(R.string.lon_status_until) + " " + whenText(it) },
            colors.green,
        )
        ShopStatus.Closed -> Triple(
            stringResource(R.string.lon_status_closed),
            shop.nextOpening?.let { stringResource(R.string.lon_status_opens) + " " + whenText(it) },
            colors.faint,
        )
        ShopStatus.Paused -> Triple(
            stringResource(R.string.lon_status_paused),
            shop.pausedUntil?.let { stringResource(R.string.lon_status_paused_until) + " " + whenText(it) },
            colors.amber,
        )
        ShopStatus.HoursUnknown -> Triple(
            stringResource(R.string.lon_status_unknown),
            stringResource(R.string.lon_status_unknown_sub),
            colors.amber,
        )
        ShopStatus.Off -> Triple(
            stringResource(if (shop.takingOrders) R.string.lon_status_off else R.string.lon_status_off_no_orders),
            stringResource(if (shop.takingOrders) R.string.lon_status_off_sub else R.string.lon_status_off_no_orders_sub),
            colors.faint,
        )
    }
    // With orders to look at, the card opens them.
    OnlineCard(Modifier.then(if (onOrders != null) Modifier.clickable(onClick = onOrders) else Modifier).tag("onlineStatus")) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only an open shop gets the pulsing dot.
            StatusDot(dot, pulse = shop.status == ShopStatus.Open)
            Column(Modifier.weight(1f)) {
                Text(title, color = colors.ink, style = OnlineType.rowTitle)
                sub?.let { Text(it, color = colors.muted, style = OnlineType.rowSub) }
            }
        }
        // A paused shop gets Resume and an open shop gets a pause of 30. Each button spins only
        // while its own action is busy, and every other status shows no button.
        when (shop.status) {
            ShopStatus.Paused -> OnlineButton(
                text = stringResource(R.string.lon_resume),
                onClick = shopVm::resume,
                modifier = Modifier.padding(top = 10.dp).tag("onlineResume"),
                busy = s.busy == ShopAction.Resume,
                height = 48.dp,
            )
            ShopStatus.Open -> OnlineButton(
                text = stringResource(R.string.lon_pause),
                onClick = { shopVm.pause(30) },
                modifier = Modifier.padding(top = 10.dp).tag("onlinePause"),
                kind = OnlineButtonKind.Line,
                busy = s.busy == ShopAction.Pause30,
                height = 48.dp,
            )
            else -> Unit
        }
    }
}

/** The shop types picker for the shop's country, saved in one go. */
@Composable
private fun TypesContent(
    s: OnlineShopUiState,
    colors: LiteOnlineColors,
    deviceName: String?,
    shopVm: OnlineShopViewModel,
    onBack: () -> Unit,
) {
    CompositionLocalProvider(LocalOnlineColors provides colors) {
        Column(Modifier.fillMaxSize().background(colors.ground)) {
            TopBar(stringResource(DesignR.string.shop_types_title), onBack, deviceName)
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(start = 20.dp, top = 6.dp, end = 20.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The types error sits above the grid and stays visible while the grid is shown.
                s.typesError?.let { OnlineError(typesErrorText(it), Modifier.tag("typesError")) }
                val draft = s.typesDraft
                // Without a draft, a spinner shows while typesBusy is set, and nothing shows
                // otherwise. The grid appears only once the view model provides a draft.
                if (draft == null) {
                    if (s.typesBusy) CircularProgressIndicator(color = colors.primary)
                } else {
                    // The offered types come from the draft's groups and country. Each toggle goes
                    // straight to the view model, so the selection shown is always the draft's.
                    ShopTypeGrid(
                        types = ShopTypes.forGroups(draft.groups, draft.country),
                        selection = draft.types,
                        onToggle = shopVm::toggleType,
                    )
                    OnlineButton(
                        text = stringResource(R.string.lon_save),
                        onClick = { shopVm.saveTypes(onBack) },
                        modifier = Modifier.tag("typesSave"),
                        busy = s.typesBusy,
                    )
                }
            }
        }
    }
}

/**
 * The view model's types error codes map to texts. Any code not listed, including an empty one,
 * gets the general error text.
 */
@Composable
private fun typesErrorText(code: String): String = stringResource(
    when (code) {
        "limit" -> DesignR.string.shop_types_limit
        "duplicate" -> DesignR.string.shop_types_duplicate
        "unavailable" -> DesignR.string.shop_types_unavailable
        else -> DesignR.string.shop_types_error
    },
)

/** The shop's name and the details shown with it online. */
@Composable
private fun NameContent(
    s: OnlineShopUiState,
    colors: LiteOnlineColors,
    deviceName: String?,
    shopName: String?,
    shopVm: OnlineShopViewModel,
    onBack: () -> Unit,
    onSaved: (OnlineShop) -> Unit,
) {
    val shop = s.shop
    // The fields start from the shop's values, or the host's name when the server has none, and
    // are then kept in saved state. A shop that loads or changes after the page opens does not
    // overwrite them.
    var name by rememberSaveable { mutableStateOf(shop?.shopName ?: shopName.orEmpty()) }
    // A shop without details, or no shop at all, starts the fields from a default ShopDetails.
    val details = shop?.details ?: ShopDetails()
    var description by rememberSaveable { mutableStateOf(details.description) }
    var phone by rememberSaveable { mutableStateOf(details.phone) }
    var address by rememberSaveable { mutableStateOf(details.addressLine) }
    var hoursNote by rememberSaveable { mutableStateOf(details.hoursNote) }
    CompositionLocalProvider(LocalOnlineColors provides colors) {
        Column(Modifier.fillMaxSize().background(colors.ground)) {
            TopBar(stringResource(R.string.lon_shop_name), onBack, deviceName)
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(start = 20.dp, top = 6.dp, end = 20.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // This page uses the same s.error as Home, so an error left from another page can
                // show here.
                s.error?.let { OnlineError(errorText(it), Modifier.tag("nameError")) }
                NameField(name, { name = it }, stringResource(R.string.lon_shop_name), "shopName")
                Text(stringResource(R.string.lon_details_hint), color = colors.ink2, style = OnlineType.rowSub)
                // Each detail is cut to its field's max on every edit. For example, pasting text
                // longer than the max keeps only the first max characters, while the name has no
                // cap here.
                NameField(description, { description = it.take(DetailField.Description.max) }, detailLabel(DetailField.Description), "shopDescription")
                NameField(phone, { phone = it.take(DetailField.Phone.max) }, detailLabel(DetailField.Phone), "shopPhone")
                NameField(address, { address = it.take(DetailField.AddressLine.max) }, detailLabel(DetailField.AddressLine), "shopAddress")
                NameField(hoursNote, { hoursNote = it.take(DetailField.HoursNote.max) }, detailLabel(DetailField.HoursNote), "shopHoursNote")
                // Only the name is trimmed before saving; the details go as typed. The button
                // spins only while the Name action is busy.
                OnlineButton(
                    text = stringResource(R.string.lon_save),
                    onClick = {
                        shopVm.saveNameAndDetails(name.trim(), ShopDetails(description, phone, address, hoursNote), onSaved)
                    },
                    modifier = Modifier.tag("shopNameSave"),
                    busy = s.busy == ShopAction.Name,
                )
            }
        }
    }
}

/**
 * The field colours come from LocalOnlineColors, so this must be called inside a provider, as
 * NameContent does.
 */
@Composable
private fun NameField(value: String, onChange: (String) -> Unit, label: String, tag: String) {
    val c = LocalOnlineColors.current
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().tag(tag),
        label = { Text(label) },
        colors = OutlinedTextFieldDefaults.colors(
            cursorColor = c.primary,
            focusedBorderColor = c.primary,
            focusedLabelColor = c.primaryDark,
        ),
    )
}
