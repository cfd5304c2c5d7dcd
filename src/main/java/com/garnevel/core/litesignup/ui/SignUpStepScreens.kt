/*
 * Draws each page of the shop sign-up wizard in Compose, choosing the page from the current step
 * in SignUpUiState and framing most pages with SuScreen, which takes a back handler, a stage
 * strip, a title, the error text and the primary buttons. Edits and button taps call
 * SignUpViewModel methods directly. Work that needs the surrounding app, such as the camera,
 * pickers, the QR scanner, the terms page and the setup-code box, arrives as callbacks in
 * SignUpActions. Almost everything shown comes from the state passed in. The exceptions are the
 * photo-source dialog flag in the menu page and the typed name and price in the prices page. A
 * page marks its button busy only when s.busy is set and s.busyFor names the step that runs that
 * button's action, so a request started elsewhere does not spin an unrelated button.
 */
package com.garnevel.core.litesignup.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.shoptypes.ShopTypeGrid
import com.garnevel.core.designsystem.shoptypes.ShopTypeGroup
import com.garnevel.core.designsystem.shoptypes.ShopTypes
import com.garnevel.core.liteonline.HoursEditor
import com.garnevel.core.liteonline.ShopfrontPhotoRow
import com.garnevel.core.litesignup.FinishAction
import com.garnevel.core.litesignup.`ComposableSingletons$LiteSignUpFlowKt`
import com.garnevel.core.litesignup.ItemSource
import com.garnevel.core.litesignup.LiteKind
import com.garnevel.core.litesignup.R
import com.garnevel.core.litesignup.ReadStatus
import com.garnevel.core.litesignup.RetailType
import com.garnevel.core.litesignup.SignUpError
import com.garnevel.core.litesignup.SignUpErrorKind
import com.garnevel.core.litesignup.SignUpStep
import com.garnevel.core.litesignup.SignUpUiState
import com.garnevel.core.litesignup.SignUpViewModel
import com.garnevel.core.liteui.LiteType
import com.garnevel.core.signupkit.ContactMode
import com.garnevel.core.signupkit.PhoneRules
import com.garnevel.core.signupkit.ui.ButtonKind
import com.garnevel.core.signupkit.ui.SignUpType
import com.garnevel.core.signupkit.ui.SuButtonKind
import com.garnevel.core.signupkit.ui.Text
import com.garnevel.core.signupkit.ui.tag

/** What the steps ask of the flow around them: pickers, the camera, the scanner, the terms. */
internal class SignUpActions(
    val haveCode: () -> Unit,
    val signIn: () -> Unit,
    val google: () -> Unit,
    val takeLogo: () -> Unit,
    val pickLogo: () -> Unit,
    val pickShopPhoto: () -> Unit,
    val fitting: Boolean,
    val useFit: (Float, Float, Float, Int) -> Unit,
    val scanMenu: () -> Unit,
    val pickMenuPhotos: () -> Unit,
    val menuPhotoPath: String?,
    val chooseFile: (String) -> Unit,
    val takeListPhoto: () -> Unit,
    val scanQr: () -> Unit,
    val pickQrPhoto: () -> Unit,
    val pickDishPhoto: (String) -> Unit,
    val eula: @Composable () -> Unit,
    val setupCodeBox: @Composable () -> Unit,
)

/** The step the wizard is on. */
@Composable
internal fun SignUpScreen(vm: SignUpViewModel, s: SignUpUiState, actions: SignUpActions) {
    /**
     * The error is turned into words once here and passed to whichever page is drawn. The kind is
     * needed because the missing-price message differs for food and non-food shops. The result is
     * null when there is no error, and pages then show none.
     */
    val errorText = signUpErrorText(s.error, vm.kind)
    /**
     * The page is chosen from s.step alone, so back and continue change what is on screen only
     * through what they change in the state. Several branches hand only some of SignUpActions to
     * the page, so a page never sees callbacks it has no use for.
     */
    when (s.step) {
        SignUpStep.Welcome -> WelcomeStep(vm, s, errorText, actions)
        SignUpStep.Kind -> KindStep(vm, s, errorText)
        SignUpStep.ShopTypes -> ShopTypesStep(vm, s, errorText)
        SignUpStep.Contact -> ContactStep(vm, s, errorText, actions)
        SignUpStep.Code -> CodeStep(vm, s, errorText)
        // The terms page is drawn wholly by the caller's eula composable, with no SuScreen frame,
        // stage strip or error text added here.
        SignUpStep.Eula -> actions.eula()
        SignUpStep.Shop -> ShopStep(vm, s, errorText)
        // The logo page gets the camera launcher, the gallery launcher and the shop-photo picker
        // as three separate callbacks rather than the whole actions object.
        SignUpStep.Logo -> LogoScreen(vm, s, errorText, actions.takeLogo, actions.pickLogo, actions.pickShopPhoto)
        // FitLogoScreen receives the caller's fitting flag and its four-argument useFit callback
        // unchanged.
        SignUpStep.FitLogo -> FitLogoScreen(vm, s, errorText, actions.fitting, actions.useFit)
        SignUpStep.Serve -> ServeStep(vm, s, errorText)
        SignUpStep.Owner -> OwnerStep(vm, s, errorText)
        SignUpStep.RetailType -> RetailTypeStep(vm, s, errorText)
        SignUpStep.Menu -> MenuStep(vm, s, errorText, actions)
        SignUpStep.Starter -> StarterStep(vm, s, errorText)
        // The scan page and the no-credit page both reuse the menu scanner launcher. The no-credit
        // page also gets a second way forward through vm.continueWithDishes.
        SignUpStep.Scan -> ScanStep(vm, s, actions.menuPhotoPath, errorText, null, actions.scanMenu)
        SignUpStep.NoCredit -> NoCreditStep(vm, s, errorText, actions.scanMenu) { vm.continueWithDishes() }
        SignUpStep.Prices -> PricesStep(vm, s, errorText, actions.pickDishPhoto)
        SignUpStep.SharedChoices -> SharedChoicesStep(vm, s, errorText)
        // These five steps share one placeholder page; ExtrasStep picks the title from s.step.
        SignUpStep.Choices, SignUpStep.Sets, SignUpStep.Pickup, SignUpStep.MrSets, SignUpStep.Window ->
            ExtrasStep(vm, s, errorText)
        SignUpStep.Upload -> UploadStep(vm, s, errorText, actions)
        SignUpStep.Review -> ReviewStep(vm, s, errorText)
        SignUpStep.GoLive -> GoLiveStep(vm, s, errorText)
        SignUpStep.Hours -> HoursStep(vm, s, errorText)
        SignUpStep.PayQr -> PayQrScreen(vm, s, errorText, actions.scanQr, actions.pickQrPhoto)
        SignUpStep.ConfirmQr -> ConfirmQrScreen(vm, s, errorText)
        SignUpStep.Live -> LiveStep(vm, s, errorText)
        SignUpStep.Finish -> FinishStep(vm, s, errorText)
    }
}

/**
 * This is the opening page, so onBack is null and there is no back control. It offers three exits:
 * start a new shop, enter a setup code, or sign in to an existing account. The title depends on
 * whether vm.kind is a food kind.
 */
@Composable
private fun WelcomeStep(vm: SignUpViewModel, s: SignUpUiState, errorText: String?, actions: SignUpActions) {
    SuScreen(
        onBack = null,
        stages = stagesOf(s.step),
        title = stringResource(if (vm.kind.isFnb) R.string.lsu_welcome_title_fnb else R.string.lsu_welcome_title_retail),
        subtitle = stringResource(R.string.lsu_w_subline),
        errorText = errorText,
        primary = {
            SuButton(stringResource(R.string.lsu_start_free), vm::start, Modifier.tag("signupStart"), SuButtonKind.Khai, glow = true)
            SuButton(stringResource(R.string.lsu_have_setup_code), actions.haveCode, Modifier.tag("signupHaveCode"), SuButtonKind.Line)
            SuButton(stringResource(R.string.lsu_existing_sign_in), actions.signIn, Modifier.tag("signupSignIn"), SuButtonKind.Quiet)
        },
    ) {
        // The art is sized from the width actually available, with the height at nine tenths of
        // it. On a body 360dp wide, the art is drawn 360dp by 324dp.
        BoxWithConstraints(Modifier.fillMaxWidth()) { WelcomeArt(maxWidth, maxWidth * 0.9f) }
        Text(stringResource(R.string.lsu_welcome_credit), color = LiteType.muted, style = LiteType.rowSub)
        // The caller's setup-code box sits at the foot of the page, under the free-credit line.
        actions.setupCodeBox()
    }
}

/**
 * Tapping a tile only records the pick through pickKind, and a tile is drawn as picked when it
 * equals s.kindPick. Leaving the page goes through confirmKind on the Continue button.
 */
@Composable
private fun KindStep(vm: SignUpViewModel, s: SignUpUiState, errorText: String?) {
    SuScreen(
        onBack = vm::back,
        stages = stagesOf(s.step),
        title = stringResource(R.string.lsu_kind_title),
        errorText = errorText,
        primary = { SuButton(stringResource(R.string.lsu_continue), vm::confirmKind, Modifier.tag("signupKindContinue")) },
    ) {
        // Kinds are laid out two to a row in declaration order. LiteKind has five entries, as
        // kindLabel's exhaustive when shows, so the last row holds a single tile. Because
        // weight(1f) is shared only within its own Row, that lone tile stretches to the full
        // width.
        LiteKind.entries.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each tile's test tag is "signupKind" followed by the kind's wire value, so tags
                // stay stable if labels are translated.
                row.forEach { kind ->
                    SuTile(
                        label = stringResource(kindLabel(kind)),
                        picked = s.kindPick == kind,
                        onClick = { vm.pickKind(kind) },
                        modifier = Modifier.weight(1f).tag("signupKind${kind.wire}"),
                    ) { KindTileArt(kind, width = 72.dp, height = 64.dp) }
                }
            }
        }
    }
}

/**
 * Maps each kind to its tile label. This is an expression when with no else branch, so adding a
 * LiteKind entry will not compile until it gets a label here.
 */
private fun kindLabel(kind: LiteKind): Int = when (kind) {
    LiteKind.FullService -> R.string.lsu_kind_restaurant
    LiteKind.MixedRice -> R.string.lsu_kind_mixed_rice
    LiteKind.Qsr -> R.string.lsu_kind_fast_food
    LiteKind.Coffee -> R.string.lsu_kind_cafe
    LiteKind.Retail -> R.string.lsu_kind_shop
}

/**
 * Shows a grid of shop types to toggle. The title asks what is served for food kinds and what is
 * sold otherwise.
 */
@Composable
private fun ShopTypesStep(vm: SignUpViewModel, s: SignUpUiState, errorText: String?) {
    SuScreen(
        onBack = vm::back,
        stages = stagesOf(s.step),
        title = stringResource(if (vm.kind.isFnb) R.string.lsu_what_serve else R.string.lsu_what_sell),
        errorText = errorText,
        primary = { SuButton(stringResource(R.string.lsu_continue), vm::confirmShopTypes, Modifier.tag("signupTypesContinue")) },
    ) {
        // Food kinds see only the Food group, and all other kinds see only the Shop group. The
        // list is further narrowed by s.moneyCountry, which is passed as it is and may be null.
        val groups = if (vm.kind.isFnb) setOf(ShopTypeGroup.Food) else setOf(ShopTypeGroup.Shop)
        // A null selection in the state is shown as nothing selected. Each toggle is routed to the
        // view model through ToggleShopTypeRef.
        ShopTypeGrid(
            types = ShopTypes.forGroups(groups, s.moneyCountry),
            selection = s.shopTypes.orEmpty(),
            onToggle = ToggleShopTypeRef(vm),
        )
    }
}

/**
 * Collects a phone number or an email address and asks the view model to send a code to it.
 */
@Composable
private fun ContactStep(vm: SignUpViewModel, s: SignUpUiState, errorText: String?, actions: SignUpActions) {
    // This page's send button spins only for a request started from Contact, not for busy work
    // belonging to another step.
    val busy = s.busy && s.busyFor == SignUpStep.Contact
    SuScreen(
        onBack = vm::back,
        stages = stagesOf(s.step),
        title = stringResource(R.string.lsu_contact_title),
        subtitle = stringResource(R.string.lsu_contact_sub),
        errorText = errorText,
        primary = {
            SuButton(stringResource(R.string.lsu_send_code), vm::sendCode, Modifier.tag("signupSendCode"), busy = busy)
            if (s.config.google) {
                // The Google button appears only when s.config.google is on.
                SuButton(stringResource(R.string.lsu_continue_google), actions.google, Modifier.tag("signupGoogle"), SuButtonKind.Line)
            }
        },
    ) {
        // The segmented control switches s.contactMode. Only the field for the chosen mode is
        // drawn below, while the value typed into the other field stays in the state.
        Segmented(
            options = listOf(ContactMode.Phone to stringResource(R.string.lsu_by_phone), ContactMode.Email to stringResource(R.string.lsu_by_email)),
            selected = s.contactMode,
            onSelect = vm::setContactMode,
            tagPrefix = "signupContact",
        )
        if (s.contactMode == ContactMode.Email) {
            // Each keystroke builds a PhoneCodeSetEmail for the view model and invokes it with the
            // new text.
            SignUpField(s.email, { PhoneCodeSetEmail(vm)(it) }, stringResource(R.string.lsu_email_label), Modifier.tag("signupEmail"), KeyboardType.Email)
        } else {
            // The phone field shows a "+" prefix followed by the dial code that PhoneRules gives
            // for s.dialCountry, so switching the country chip changes the prefix straight away.
            SignUpField(
                s.phone, { PhoneCodeSetPhone(vm)(it) }, stringResource(R.string.lsu_phone_label), Modifier.tag("signupPhone"),
                KeyboardType.Phone, prefix = "+" + PhoneRules.dialCode(s.dialCountry),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only these two dial countries are offered as chips. A chip is drawn on when
                // s.dialCountry equals its code, and tapping it routes the code through
                // PhoneCodeSetDialCountry.
                listOf("MY", "TH").forEach { code ->
                    Chip(countryName(code), s.dialCountry == code, { PhoneCodeSetDialCountry(vm)(code) }, Modifier.tag("signupDial$code"))
                }
            }
        }
        // The contact note is shown under both the phone form and the email form.
        Small(stringResource(R.string.lsu_contact_note))
    }
}

/**
 * The subtitle joins the "sent by" text and s.sentTo with one space. Resend calls sendCode, the
 * same action the Contact page uses, but without a busy spinner of its own.
 */
@Composable
private fun CodeStep(vm: SignUpViewModel, s: SignUpUiState, errorText: String?) {
    // The busy state here is keyed to Code, so only verifying spins the Continue button.
    val busy = s.busy && s.busyFor == SignUpStep.Code
    SuScreen(
        onBack = vm::back,
        stages = stagesOf(s.step),
        title = stringResource(R.string.lsu_code_title),
        subtitle = stringResource(R.string.lsu_sent_by) + " " + s.sentTo,
        errorText = errorText,
        primary = {
            SuButton(stringResource(R.string.lsu_continue), vm::verifyCode, Modifier.tag("signupVerify"), busy = busy)
            SuButton(stringResource(R.string.lsu_send_again), vm::sendCode, Modifier.tag("signupResend"), SuButtonKind.Quiet)
        },
    ) {
        // CodeArt is drawn above the entry field.
        CodeArt()
        // The field asks for the numeric keyboard and reuses the page title string as its label.
        // Text goes in through PhoneCodeSetCode.
        SignUpField(s.code, { PhoneCodeSetCode(vm)(it) }, stringResource(R.string.lsu_code_title), Modifier.tag("signupCode"), KeyboardType.Number)
    }
}

/**
 * Collects the shop's name, map pin, address and tax registration, then confirms them through
 * confirmShop.
 */
@Composable
private fun ShopStep(vm: SignUpViewModel, s: SignUpUiState, errorText: String?) {
    SuScreen(
        onBack = vm::back,
        stages = stagesOf(s.step),
        title = stringResource(R.string.lsu_shop_title),
        subtitle = stringResource(R.string.lsu_where_hint),
        errorText = errorText,
        primary = { SuButton(stringResource(R.string.lsu_continue), vm::confirmShop, Modifier.tag("signupShopContinue")) },
    ) {
        // Each edit to the name goes straight to setShopName, so the field always shows
        // s.shopName.
        SignUpField(s.shopName, vm::setShopName, stringResource(R.string.lsu_shop_name), Modifier.tag("signupShopName"))
        // The pin hint appears in warning ink only while s.moveHint is set.
        if (s.moveHint) Small(stringResource(R.string.lsu_move_pin_hint), color = LiteType.warnInk)
        // The map's country falls back to the dial country while no money country is known. A
        // dropped pin goes to setPlace, and the address parts the map reports go to
        // setPlaceAddress as four separate strings.
        ShopMap(
            latitude = s.latitude,
            longitude = s.longitude,
            country = s.moneyCountry ?: s.dialCountry,
            onPin = vm::setPlace,
            onAddress = { vm.setPlaceAddress(it.addressLine, it.city, it.state, it.zip) },
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        )
        // The address field allows several lines, unlike the other fields on this page.
        SignUpField(s.addressLine, vm::setAddress, stringResource(R.string.lsu_address), Modifier.tag("signupAddress"), singleLine = false)
        // The country card appears only after a latitude is set, that is, once a place has been
        // chosen.
        if (s.latitude != null) CountryCard(vm, s)
        // "TH" selects the VAT wording. Any other money country, including null, selects the SST
        // wording.
        val tax = if (s.moneyCountry == "TH") R.string.lsu_vat_registered else R.string.lsu_sst_registered
        // The card holds one row whose trailing toggle flips s.taxRegistered and reuses the row's
        // title as its accessible label.
        SuCard(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 2.dp)) {
            SuRow(
                title = stringResource(tax),
                trailing = {
                    SuToggle(s.taxRegistered, vm::setTaxRegistered, stringResource(tax), Modifier.tag("signupTax"))
                },
            )
        }
        // The tax number field exists only while the toggle is on, and its label follows the same
        // TH-or-else rule as the toggle.
        if (s.taxRegistered) {
            SignUpField(
                s.taxNo, vm::setTaxNo,
                stringResource(if (s.moneyCountry == "TH") R.string.lsu_vat_no else R.string.lsu_sst_no),
                Modifier.tag("signupTaxNo"),
            )
        }
    }
}

/**
 * Sets how the shop serves customers. The tables counter is shown only for full-service
 * restaurants.
 */
@Composable
private fun ServeStep(vm: SignUpViewModel, s: SignUpUiState, errorText: String?) {
    SuScreen(
        onBack = vm::back,
        stages = stagesOf(s.step),
        title = stringResource(R.string.lsu_serve_title),
        errorText = errorText,
        primary = { SuButton(stringResource(R.string.lsu_continue), vm::confirmServe, Modifier.tag("signupServeContinue")) },
    ) {
        // Only LiteKind.FullService sees the table art and counter; every other kind sees just the
        // takeaway card below.
        if (vm.kind == LiteKind.FullService) {
            TablesArt()
            SuCard(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 2.dp)) {
                // The row shows the current count, and the chips ask setTables for one fewer or
                // one more. Any limit belongs to setTables: at 0, the fewer chip asks for -1.
                SuRow(
                    title = stringResource(R.string.lsu_tables_dine_in),
                    subtitle = s.tables.toString(),
                    trailing = {
                        SuChip(stringResource(R.string.lsu_fewer_tables), false, { vm.setTables(s.tables - 1) }, Modifier.tag("signupTablesLess"))
                        SuChip(stringResource(R.string.lsu_more_tables), false, { vm.setTables(s.tables + 1) }, Modifier.padding(start = 6.dp).tag("signupTablesMore"))
                    },
                )
            }
        }
        // The takeaway card has fixed content and is shown to every kind.
        SuCard(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 2.dp), content = CounterStepsComposableSingletons.takeawayCard)
    }
}

/**
 * Takes the owner's name and counter PIN. The button then creates the shop through createShop,
 * with its busy state keyed to Owner.
 */
@Composable
private fun OwnerStep(vm: SignUpViewModel, s: SignUpUiState, errorText: String?) {
    val busy = s.busy && s.busyFor == SignUpStep.Owner
    SuScreen(
        onBack = vm::back,
        stages = stagesOf(s.step),
        title = stringResource(R.string.lsu_your_name),
        subtitle = stringResource(R.string.lsu_pin_note),
        errorText = errorText,
        primary = { SuButton(stringResource(R.string.lsu_create_shop), vm::createShop, Modifier.tag("signupCreateShop"), busy = busy) },
    ) {
        // OwnerArt is drawn above the name field.
        OwnerArt()
        // The name goes straight to setOwnerName on every edit.
        SignUpField(s.ownerName, vm::setOwnerName, stringResource(R.string.lsu_name_label), Modifier.tag("signupOwnerName"))
        // The caption explains that the PIN below is the one used at the counter.
        Caption(stringResource(R.string.lsu_pin_for_counter))
        // The pad shows s.pinLength slots with s.pin.length of them filled. A digit is appended
        // and the whole new PIN is handed to setOwnerPin, so "12" plus "3" sends "123". Backspace
        // sends the PIN minus its last character, and on an empty PIN dropLast(1) sends "".
        // Whether digits past pinLength are kept is up to setOwnerPin.
        PinEntry(
            length = s.pinLength,
            filled = s.pin.length,
            onDigit = { vm.setOwnerPin(s.pin + it) },
            onBackspace = { vm.setOwnerPin(s.pin.dropLast(1)) },
        )
    }
}

/**
 * Lets a retail shop pick its type from tiles. The pick is recorded by setRetailType and confirmed
 * by confirmRetailType.
 */
@Composable
private fun RetailTypeStep(vm: SignUpViewModel, s: SignUpUiState, errorText: String?) {
    // The frame matches the other single-choice pages: back goes to vm.back, and Continue is the
    // only button.
    SuScreen(
        onBack = vm::back,
        stages = stagesOf(s.step),
        title = stringResource(R.string.lsu_rt_type_title),
        errorText = errorText,
        primary = { SuButton(stringResource(R.string.lsu_continue), vm::confirmRetailType, Modifier.tag("signupRetailContinue")) },
    ) {
        // The tiles come from s.config.retailTypes, not from every RetailType, and are laid out
        // two to a row. A list with an odd count ends with one full-width tile.
        s.config.retailTypes.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // A tile is drawn as picked when it equals s.retailType, and its test tag ends
                // with the type's wire value.
                row.forEach { type ->
                    SuTile(
                        label = stringResource(
                            when (type) {
                                // The label for each retail type is chosen here.
                                RetailType.Grocery -> R.string.lsu_retail_grocery
                                RetailType.MiniMart -> R.string.lsu_retail_minimart
                                RetailType.Hardware -> R.string.lsu_retail_hardware
                                RetailType.Other -> R.string.lsu_retail_other
                            },
                        ),
                        picked = s.retailType == type,
                        onClick = { vm.setRetailType(type) },
                        modifier = Modifier.weight(1f).tag("signupRetail${type.wire}"),
                    ) { RetailTypeArt(type) }
                }
            }
        }
    }
}

/**
 * There is no primary button on this page. Each row picks an item source itself, which moves the
 * flow on through pickItemSource.
 */
@Composable
private fun MenuStep(vm: SignUpViewModel, s: SignUpUiState, errorText: String?, actions: SignUpActions) {
    // The dialog flag lives only in this composable and is kept with remember, not
    // rememberSaveable, unlike the typed fields on the prices page.
    var choosingPhoto by remember { mutableStateOf(false) }
    // Busy here refers to work started from Menu and is checked only by the starter row.
    val busy = s.busy && s.busyFor == SignUpStep.Menu
    SuScreen(
        onBack = vm::back,
        stages = stagesOf(s.step),
        title = stringResource(R.string.lsu_menu_title),
        subtitle = stringResource(if (vm.kind.isFnb) R.string.lsu_menu_sub_fnb else R.string.lsu_items_fast),
        errorText = errorText,
    ) {
        // All four sources sit in one card, separated by dividers.
        SuCard(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 2.dp)) {
            // The photo row does not pick a source by itself; it opens the take-or-pick dialog
            // below.
            SuRow(
                title = stringResource(R.string.lsu_tile_photo),
                subtitle = stringResource(R.string.lsu_read_by_ai),
                modifier = Modifier.tag("signupMenuPhoto"),
                icon = CounterStepsComposableSingletons.photoTile,
                onClick = { choosingPhoto = true },
            )
            // Divider between the photo row and the starter row.
            SuDivider()
            // The starter row ignores taps while a Menu request is running, so a second starter
            // request is not sent while one is pending.
            SuRow(
                title = stringResource(R.string.lsu_starter_menu),
                subtitle = stringResource(R.string.lsu_starter_short),
                modifier = Modifier.tag("signupMenuStarter"),
                icon = CounterStepsComposableSingletons.starterTile,
                onClick = { if (!busy) vm.pickItemSource(ItemSource.Starter) },
            )
            // Divider between the starter row and the typing row.
            SuDivider()
            // The typing row picks ItemSource.Barcode.
            SuRow(
                title = stringResource(R.string.lsu_type_it),
                subtitle = stringResource(if (vm.kind.isFnb) R.string.lsu_type_dish else R.string.lsu_type_item),
                modifier = Modifier.tag("signupMenuType"),
                icon = CounterStepsComposableSingletons.typeTile,
                onClick = { vm.pickItemSource(ItemSource.Barcode) },
            )
            // Divider between the typing row and the upload row.
            SuDivider()
            // The upload row picks ItemSource.Upload, which is handled on the upload page.
            SuRow(
                title = stringResource(R.string.lsu_tile_upload),
                subtitle = stringResource(R.string.lsu_upload_sub),
                modifier = Modifier.tag("signupMenuUpload"),
                icon = CounterStepsComposableSingletons.copyIcon,
                onClick = { vm.pickItemSource(ItemSource.Upload) },
            )
        }
        // Both choices close the dialog and record Photo as the source before launching the camera
        // scanner or the gallery, so the state names the source before any picture comes back.
        // Dismissing only closes the dialog.
        if (choosingPhoto) {
            PictureSourceDialog(
                stringResource(R.string.lsu_scan_menu),
                onTake = { choosingPhoto = false; vm.pickItemSource(ItemSource.Photo); actions.scanMenu() },
                onPick = { choosingPhoto = false; vm.pickItemSource(ItemSource.Photo); actions.pickMenuPhotos() },
                onDismiss = { choosingPhoto = false },
            )
        }
    }
}

/**
 * Lists starter menu groups and lets one item be chosen per group before useStarter applies them.
 */
@Composable
private fun StarterStep(vm: SignUpViewModel, s: SignUpUiState, errorText: String?) {
    // The frame has back and a single Continue button that calls useStarter.
    SuScreen(
        onBack = vm::back,
        stages = stagesOf(s.step),
        title = stringResource(R.string.lsu_starter_list),
        subtitle = stringResource(R.string.lsu_starter_hint),
        errorText = errorText,
        primary = { SuButton(stringResource(R.string.lsu_continue), vm::useStarter, Modifier.tag("signupStarterContinue")) },
    ) {
        // A null starter list is treated as empty, which shows the empty message and no groups.
        val groups = s.starter.orEmpty()
        // The empty message is the only content when there are no groups.
        if (groups.isEmpty()) Small(stringResource(R.string.lsu_starter_empty))
        // Each group is drawn as a caption followed by its items as full-width chips.
        groups.forEach { group ->
            Caption(group.name)
            // s.starterPicks holds at most one item name per group name, so within a group at most
            // one chip is on, unless two items share a name. The test tag uses the raw item name.
            group.items.forEach { item ->
                SuChip(
                    text = item.name,
                    on = s.starterPicks[group.name] == item.name,
                    onClick = { vm.pickStarter(group.name, item.name) },
                    modifier = Modifier.fillMaxWidth().tag("signupStarter_${item.name}"),
                )
            }
        }
    }
}

/**
 * Edits the draft menu: a price and an on/off toggle per item, an optional photo per item, and a
 * form to add typed items. saveMenu stores the result.
 */
@Composable
private fun PricesStep(vm: SignUpViewModel, s: SignUpUiState, errorText: String?, pickDishPhoto: (String) -> Unit) {
    // The typed name and price survive recreation through rememberSaveable, but they stay local
    // until Add hands them to addTyped.
    var name by rememberSaveable { mutableStateOf("") }
    // The price is kept as raw text; parsing it is left to addTyped.
    var price by rememberSaveable { mutableStateOf("") }
    // Only Save spins, and only for a Prices request.
    val busy = s.busy && s.busyFor == SignUpStep.Prices
    SuScreen(
        onBack = vm::back,
        stages = stagesOf(s.step),
        title = stringResource(R.string.lsu_prices_title),
        subtitle = stringResource(if (vm.kind.isFnb) R.string.lsu_dishes_with_price else R.string.lsu_items_with_price),
        errorText = errorText,
        primary = {
            SuButton(stringResource(R.string.lsu_save), vm::saveMenu, Modifier.tag("signupSaveMenu"), busy = busy)
            if (vm.kind.isFnb) {
                // Shared choices are offered only to food kinds.
                SuButton(stringResource(R.string.lsu_choices), { vm.openShared() }, Modifier.tag("signupChoices"), SuButtonKind.Quiet)
            }
        },
    ) {
        // The restricted-item card appears if at least one draft item is marked restricted.
        if (s.draft.any { it.restricted }) {
            // The card's content is fixed and shared.
            SignUpCard(content = `ComposableSingletons$SignUpScreensKt`.restrictedCardRow)
        }
        // The draft items are listed in one card in s.draft order.
        SuCard(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 2.dp)) {
            // A divider goes before every row except the first. Test tags use the index, while
            // edits use the item's key, so tags shift if the list is reordered but edits still
            // reach the right item.
            s.draft.forEachIndexed { i, d ->
                if (i > 0) SuDivider()
                // The note reads "add photo" while photoPath is null and shows the photo label
                // once one is set. Tapping it hands the item key to pickDishPhoto.
                SuRow(
                    title = d.name,
                    subtitle = d.category,
                    modifier = Modifier.tag("signupDraft_$i"),
                    // The dish's photo goes up once the menu is saved.
                    note = {
                        Small(
                            stringResource(if (d.photoPath == null) R.string.lsu_add_photo else R.string.lsu_dish_photo),
                            Modifier.clickable { pickDishPhoto(d.key) }.tag("signupDishPhoto_$i"),
                        )
                    },
                    trailing = {
                        SignUpField(
                            d.priceText, { vm.setDraftPrice(d.key, it) }, stringResource(R.string.lsu_price),
                            Modifier.fillMaxWidth(0.45f).tag("signupPrice_$i"), KeyboardType.Decimal,
                        )
                        SuToggle(d.selected, { vm.toggleDraft(d.key) }, d.name, Modifier.padding(start = 8.dp).tag("signupPick_$i"))
                    },
                )
            }
        }
        // A caption above the add form, worded for dishes or for items.
        Caption(stringResource(if (vm.kind.isFnb) R.string.lsu_add_dish_btn else R.string.lsu_add_item_btn))
        // The name field only updates local state.
        SignUpField(name, { name = it }, stringResource(if (vm.kind.isFnb) R.string.lsu_dish_name else R.string.lsu_item_name), Modifier.tag("signupNewName"))
        // The price field uses the decimal keyboard and also only updates local state.
        SignUpField(price, { price = it }, stringResource(R.string.lsu_price), Modifier.tag("signupNewPrice"), KeyboardType.Decimal)
        // Add always passes both strings to addTyped, then clears the fields only if the name had
        // text. A blank name with price "5" still calls addTyped("", "5") and leaves "5" in the
        // price field.
        SuButton(
            stringResource(R.string.lsu_add),
            {
                // The current values of the local fields are read when the button is tapped.
                vm.addTyped(name, price)
                // The fields are cleared after the hand-off, never before it.
                if (name.isNotBlank()) { name = ""; price = "" }
            },
            Modifier.tag("signupAddTyped"),
            SuButtonKind.Line,
        )
    }
}

/** Sets, pickup and serving-window extras are set up from the back office; this page moves on. */
@Composable
private fun ExtrasStep(vm: SignUpViewModel, s: SignUpUiState, errorText: String?) {
    // Continue calls skipExtras for every step that lands here.
    SuScreen(
        onBack = vm::back,
        stages = stagesOf(s.step),
        title = stringResource(
            when (s.step) {
                // The title names the extra that the current step stands for.
                SignUpStep.Sets -> R.string.lsu_price_sets
                SignUpStep.Pickup -> R.string.lsu_pickup_title
                // MrSets has a title of its own.
                SignUpStep.MrSets -> R.string.lsu_mr_sets_title
                // Choices, and any other step routed here, falls through to the else branch and
                // uses the choices title.
                SignUpStep.Window -> R.string.lsu_window_title
                else -> R.string.lsu_choices
            },
        ),
        errorText = errorText,
        primary = { SuButton(stringResource(R.string.lsu_continue), vm::skipExtras, Modifier.tag("signupExtrasContinue")) },
    ) {
        // The body is one fixed small-print card.
        SuCard(content = CounterStepsComposableSingletons.smallPrintCard)
    }
}

/**
 * Lists the item-list files added for reading, and offers reading, choosing a file and
 * photographing a list.
 */
@Composable
private fun UploadStep(vm: SignUpViewModel, s: SignUpUiState, errorText: String?, actions: SignUpActions) {
    // The read button spins while s.reading is set, not through busyFor. Choosing a new file
    // passes an empty key, while retrying a file passes that file's key.
    SuScreen(
        onBack = vm::back,
        stages = stagesOf(s.step),
        title = stringResource(R.string.lsu_upload_title),
        subtitle = stringResource(R.string.lsu_upload_sub),
        errorText = errorText,
        primary = {
            SuButton(stringResource(R.string.lsu_read_ai), vm::readListFiles, Modifier.tag("signupReadFiles"), busy = s.reading)
            SuButton(stringResource(R.string.lsu_choose_file), { actions.chooseFile("") }, Modifier.tag("signupChooseFile"), SuButtonKind.Line)
            SuButton(stringResource(R.string.lsu_take_list_photo), actions.takeListPhoto, Modifier.tag("signupListPhoto"), SuButtonKind.Quiet)
        },
    ) {
        // The art fills the width through a shared fixed lambda.
        BoxWithConstraints(Modifier.fillMaxWidth(), content = CounterStepsComposableSingletons.uploadArt)
        // The files are listed in one card in s.listFiles order, separated by dividers.
        SuCard(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 2.dp)) {
            // Each file row shows its name and a subtitle for its read status.
            s.listFiles.forEachIndexed { i, f ->
                if (i > 0) SuDivider()
                // Only rows with status Failed are tappable. Tapping one reopens the file chooser
                // with that file's key instead of the empty string used for a new file.
                SuRow(
                    title = f.name,
                    subtitle = stringResource(
                        when (f.status) {
                            // Waiting files show the tap-to-add text.
                            ReadStatus.Waiting -> R.string.lsu_tap_to_add
                            // Reading shows the in-progress text.
                            ReadStatus.Reading -> R.string.lsu_reading
                            // Read shows the done text.
                            ReadStatus.Read -> R.string.lsu_photo_read
                            // Failed shows the failure text and is the only status that gets a
                            // click handler.
                            ReadStatus.Failed -> R.string.lsu_file_failed
                        },
                    ),
                    modifier = Modifier.tag("signupFile_$i"),
                    onClick = if (f.status == ReadStatus.Failed) { { actions.chooseFile(f.key) } } else null,
                )
            }
        }
    }
}

/**
 * Shows the items to be created, with counts in the subtitle, and moves on through acceptReview.
 */
@Composable
private fun ReviewStep(vm: SignUpViewModel, s: SignUpUiState, errorText: String?) {
    // The subtitle joins three counts with " · ", each followed by its word, as in 12 ready · 3
    // need a look · 1 counter only.
    SuScreen(
        onBack = vm::back,
        stages = stagesOf(s.step),
        title = stringResource(R.string.lsu_review_title),
        subtitle = "${s.reviewReady} ${stringResource(R.string.lsu_ready)} · ${s.reviewNeedsLookCount} ${stringResource(R.string.lsu_need_look)} · " +
            "${s.reviewCounterOnly} ${stringResource(R.string.lsu_counter_only)}",
        errorText = errorText,
        primary = { SuButton(stringResource(R.string.lsu_continue), vm::acceptReview, Modifier.tag("signupReviewContinue")) },
    ) {
        // The reviewed items are listed in one card, separated by dividers.
        SuCard(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 2.dp)) {
            // Each item is shown as one row.
            s.review.forEachIndexed { i, d ->
                if (i > 0) SuDivider()
                // A price is formatted with money in s.currency, and a missing price shows the
                // no-price text. The subtitle turns warning ink when the item is flagged for
                // checking or has no price.
                SuRow(
                    title = d.name,
                    subtitle = d.price?.let { money(s.currency, it) } ?: stringResource(R.string.lsu_no_price_review),
                    subtitleColor = if (d.check || d.price == null) LiteType.warnInk else null,
                )
            }
        }
    }
}

/**
 * Sets pickup, delivery, preparation time and the shopfront photo before going online, and
 * confirms them through confirmGoLive.
 */
@Composable
private fun GoLiveStep(vm: SignUpViewModel, s: SignUpUiState, errorText: String?) {
    // The palette from the composition supplies the online colours shared with the hours page.
    val p = LocalSignUpPalette.current
    SuScreen(
        onBack = vm::back,
        stages = stagesOf(s.step),
        title = stringResource(R.string.lsu_golive_title),
        subtitle = stringResource(R.string.lsu_golive_note),
        errorText = errorText,
        primary = { SuButton(stringResource(R.string.lsu_continue), vm::confirmGoLive, Modifier.tag("signupGoLiveContinue")) },
    ) {
        // The art height is 0.6571429 of the width, so a body 350dp wide gives art about 230dp
        // tall.
        BoxWithConstraints(Modifier.fillMaxWidth()) { GoOnlineArt(maxWidth, maxWidth * 0.6571429f) }
        // The ordering options sit in one card, separated by dividers.
        SuCard(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 2.dp)) {
            // The pickup switch writes through setPickup.
            SuRow(
                title = stringResource(R.string.lsu_pickup),
                icon = `ComposableSingletons$SharedStepsKt`.pickupBagIcon,
                trailing = { SuToggle(s.pickup, vm::setPickup, stringResource(R.string.lsu_pickup), Modifier.tag("signupPickup")) },
            )
            // Divider between pickup and delivery.
            SuDivider()
            // The delivery subtitle is rebuilt from vm.deliveryView() on each composition, not
            // from s.
            SuRow(
                title = stringResource(R.string.lsu_delivery_rider),
                subtitle = deliverySummaryText(vm.deliveryView()),
                icon = `ComposableSingletons$SharedStepsKt`.deliveryRiderIcon,
                trailing = { SuToggle(s.delivery, vm::setDelivery, stringResource(R.string.lsu_delivery_rider), Modifier.tag("signupDelivery")) },
            )
            // Divider between delivery and ready time.
            SuDivider()
            // Ready time moves in steps of five minutes, so 15 becomes 10 or 20. Any floor or
            // ceiling belongs to setPrepMinutes; at 0, the minus chip asks for -5.
            SuRow(
                title = stringResource(R.string.lsu_ready_in),
                subtitle = "${s.prepMinutes} ${stringResource(R.string.lsu_minutes)}",
                icon = `ComposableSingletons$SharedStepsKt`.readyInClockIcon,
                trailing = {
                    SuChip("-", false, { vm.setPrepMinutes(s.prepMinutes - 5) }, Modifier.tag("signupPrepLess"))
                    SuChip("+", false, { vm.setPrepMinutes(s.prepMinutes + 5) }, Modifier.padding(start = 6.dp).tag("signupPrepMore"))
                },
            )
        }
        // The shopfront row's state comes from three state fields. A picked photo goes to
        // GoOnlineShopfrontUpload, and an unreadable one goes to GoOnlineShopfrontUnreadable.
        ShopfrontPhotoRow(
            hasPhoto = s.shopfrontSaved,
            busy = s.shopfrontBusy,
            problem = s.shopfrontProblem,
            colors = p.online(),
            onPhoto = { GoOnlineShopfrontUpload(vm)(it) },
            onUnreadable = { GoOnlineShopfrontUnreadable(vm)() },
        )
    }
}

/**
 * Edits the weekly opening hours and confirms them through confirmHours.
 */
@Composable
private fun HoursStep(vm: SignUpViewModel, s: SignUpUiState, errorText: String?) {
    // The same palette-derived online colours are used as on the go-live page.
    val p = LocalSignUpPalette.current
    // The page has back and a single Continue button.
    SuScreen(
        onBack = vm::back,
        stages = stagesOf(s.step),
        title = stringResource(R.string.lsu_hours_title),
        errorText = errorText,
        primary = { SuButton(stringResource(R.string.lsu_continue), vm::confirmHours, Modifier.tag("signupHoursContinue")) },
    ) {
        // The whole week is replaced through setHours on each change made in the editor.
        HoursEditor(week = s.hours, onChange = vm::setHours, colors = p.online())
    }
}

/**
 * Shown once the shop is live. There is no back control, and the single button opens the counter
 * through FinishAction.
 */
@Composable
private fun LiveStep(vm: SignUpViewModel, s: SignUpUiState, errorText: String?) {
    // The busy state is keyed to Finish, not Live, because this button runs the same FinishAction
    // that the finish page uses.
    val busy = s.busy && s.busyFor == SignUpStep.Finish
    SuScreen(
        onBack = null,
        stages = stagesOf(s.step),
        title = stringResource(R.string.lsu_live_title),
        errorText = errorText,
        primary = { SuButton(stringResource(R.string.lsu_open_counter), FinishAction(vm), Modifier.tag("signupFinish"), SuButtonKind.Khai, busy = busy) },
    ) {
        // The art is drawn as listed only when s.live is non-null and its listed flag is true;
        // null counts as not listed.
        LiveArt(stringResource(R.string.lsu_live_word), s.live?.listed == true)
        // The share row appears only when there is a live result that carries a share URL.
        s.live?.shareUrl?.let { url ->
            SuCard(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 2.dp)) {
                // The URL is shown as plain text under the share title.
                SuRow(
                    title = stringResource(R.string.lsu_share_shop),
                    subtitle = url,
                    icon = `ComposableSingletons$SharedStepsKt`.shareQrArt,
                    modifier = Modifier.tag("signupShareUrl"),
                )
            }
        }
    }
}

/**
 * Shows finishing progress with no back control. The retry button appears when there is no setup
 * code yet or when any error is set. Otherwise the button slot gets empty content. Retry spins on
 * s.busy alone, without checking busyFor.
 */
@Composable
private fun FinishStep(vm: SignUpViewModel, s: SignUpUiState, errorText: String?) {
    SuScreen(
        onBack = null,
        stages = stagesOf(s.step),
        title = stringResource(R.string.lsu_finish_title),
        subtitle = stringResource(R.string.lsu_finish_progress),
        errorText = errorText,
        primary = if (s.setupCode == null || s.error != null) {
            { SuButton(stringResource(R.string.lsu_try_again), FinishAction(vm), Modifier.tag("signupFinishAgain"), busy = s.busy) }
        } else {
            // With a setup code and no error, no button is shown.
            `ComposableSingletons$LiteSignUpFlowKt`.emptyColumnContent
        },
    ) {
        // FinishArt is drawn above the setup code.
        FinishArt()
        // The setup code is shown in the monospace style whenever one exists, even alongside an
        // error and the retry button.
        s.setupCode?.let { code ->
            Text(code, Modifier.tag("signupSetupCode").clickable {}, color = LocalSignUpPalette.current.ink, style = SignUpType.mono)
        }
    }
}

/** The words for a sign-up problem; null when there is none. */
@Composable
internal fun signUpErrorText(error: SignUpError?, kind: LiteKind): String? {
    // Returns null before any resource lookup, so no string is read when there is no error.
    val e = error ?: return null
    // This expression has no else branch, so a new SignUpErrorKind will not compile until it is
    // given words here.
    val id = when (e.kind) {
        // Network and server failures get separate messages.
        SignUpErrorKind.Network -> R.string.lsu_err_network
        SignUpErrorKind.Server -> R.string.lsu_err_server
        SignUpErrorKind.TooMany -> R.string.lsu_err_too_many
        SignUpErrorKind.PhoneInvalid -> R.string.lsu_err_phone
        SignUpErrorKind.EmailInvalid -> R.string.lsu_err_email
        SignUpErrorKind.CodeWrong -> R.string.lsu_err_code_wrong
        SignUpErrorKind.CodeExpired -> R.string.lsu_err_code_expired
        SignUpErrorKind.NameMissing -> R.string.lsu_err_name
        SignUpErrorKind.PinMissing -> R.string.lsu_err_pin_missing
        SignUpErrorKind.PinWeak -> R.string.lsu_err_pin_weak
        SignUpErrorKind.AddressMissing -> R.string.lsu_err_address
        SignUpErrorKind.TaxNoMissing -> R.string.lsu_err_sst_no
        SignUpErrorKind.SessionExpired -> R.string.lsu_err_session
        SignUpErrorKind.ReaderUnavailable -> R.string.lsu_err_reader_off
        SignUpErrorKind.ReaderEmpty -> R.string.lsu_err_reader_empty
        // The missing-price message names dishes for food kinds and items for other kinds.
        SignUpErrorKind.PriceMissing -> if (kind.isFnb) R.string.lsu_err_price_dish else R.string.lsu_err_price_item
        SignUpErrorKind.NothingSelected -> R.string.lsu_err_nothing
        SignUpErrorKind.ProvisionFailed -> R.string.lsu_err_provision
        SignUpErrorKind.PhotoUnreadable -> R.string.lsu_err_photo
        SignUpErrorKind.ChoiceIncomplete -> R.string.lsu_err_choice
        // QrNotPayment and QrNotFound share the same message.
        SignUpErrorKind.QrNotPayment -> R.string.lsu_err_qr
        SignUpErrorKind.ChoiceDuplicate -> R.string.lsu_err_choice_duplicate
        // Too many shops has its own message, separate from too many attempts.
        SignUpErrorKind.TooManyShops -> R.string.lsu_err_too_many_shops
        SignUpErrorKind.GoogleUnavailable -> R.string.lsu_err_google_off
        SignUpErrorKind.GoogleRefused -> R.string.lsu_err_google_refused
        SignUpErrorKind.GoogleNoAccount -> R.string.lsu_err_google_none
        SignUpErrorKind.CountryMissing -> R.string.lsu_err_country
        SignUpErrorKind.CountryMismatch -> R.string.lsu_err_country_mismatch
        // An unreadable barcode has its own message.
        SignUpErrorKind.BarcodeUnreadable -> R.string.lsu_err_barcode
        SignUpErrorKind.CreditNotYet -> R.string.lsu_err_credit_not_yet
        SignUpErrorKind.PickupOrDelivery -> R.string.lsu_err_pickup_delivery
        SignUpErrorKind.Hours -> R.string.lsu_err_hours
        SignUpErrorKind.FileType -> R.string.lsu_err_file_type
        SignUpErrorKind.FileTooBig -> R.string.lsu_err_file_big
        SignUpErrorKind.QrRequired -> R.string.lsu_err_qr_missing
        // QrNotFound reuses the QR message above.
        SignUpErrorKind.QrNotFound -> R.string.lsu_err_qr
        // Riders and bank-number errors take their words from the online module's resources.
        SignUpErrorKind.NeedsRiders -> com.garnevel.core.liteonline.R.string.lpy_err_needs_riders
        SignUpErrorKind.BankAccountNumber -> com.garnevel.core.liteonline.R.string.lpy_err_bank_number
        // The four shop-type errors take their words from the design system's resources.
        SignUpErrorKind.ShopTypesRequired -> com.garnevel.core.designsystem.R.string.shop_types_required
        SignUpErrorKind.ShopTypesLimit -> com.garnevel.core.designsystem.R.string.shop_types_limit
        SignUpErrorKind.ShopTypesUnavailable -> com.garnevel.core.designsystem.R.string.shop_types_unavailable
        SignUpErrorKind.ShopTypesDuplicate -> com.garnevel.core.designsystem.R.string.shop_types_duplicate
    }
    // The text is read through stringResource, so it follows the current configuration's language.
    return stringResource(id)
}
