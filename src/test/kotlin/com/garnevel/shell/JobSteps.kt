package com.garnevel.shell

import android.app.Activity
import android.os.Looper
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.robolectric.Shadows.shadowOf

/**
 * The steps a job test takes on an app's screens from its launcher activity: tap and type by test
 * tag, wait on the screen while the app's HTTP work runs in real time, key presses the way a wedge
 * scanner types, and the setup link and PIN every app starts with.
 */
class JobSteps(private val compose: ComposeTestRule, private val activity: () -> Activity) {

    /** Set up with the stand-in's setup link [code] through the shared setup screen. */
    fun setUp(baseUrl: String, code: String) {
        type("provisionUrl", "$baseUrl/setup?code=$code")
        tap("btnConnect")
        tap("btnConfirmProvision")
        tap("btnStart")
    }

    fun pin(digits: String) = digits.forEach { tap("pin-$it") }

    /**
     * The move invite's "move": [wrongPin] is refused until [refused] shows, then the owner's PIN
     * (123456) gets the counter's move code on the screen.
     */
    fun moveOut(wrongPin: String, refused: SemanticsMatcher = hasText("Owner error")) {
        tap("liteMoveSheetMove")
        type("liteMovePin", wrongPin)
        tap("liteMoveGo")
        until { shown(refused) }
        type("liteMovePin", "123456")
        tap("liteMoveGo")
        until { shown(hasTestTag("liteMoveCode")) }
    }

    /** The menu tab's add form filled: [name] at [price] in [category], not yet added. */
    fun addDish(name: String, price: String, category: String) {
        tap("tab-Menu")
        tap("btnItemsAdd")
        type("addName", name)
        type("addPrice", price)
        tap("addCategory-$category")
    }

    /** The sale screen's "more" menu opens the till's close, and the close is confirmed. */
    fun openCloseTill() {
        tap("btnPosMore")
        tapNode(hasText("Close till"))
        tap("btnCloseTillYes")
    }

    /**
     * On the close-till count, once [expected] shows: [cash] keyed in on its keypad, [counted]
     * waited on where given, and the till closed on the count despite its variance.
     */
    fun closeTillCounting(expected: SemanticsMatcher, cash: String, counted: SemanticsMatcher? = null) {
        until { shown(expected) }
        cash.forEach { tap("num-$it") }
        if (counted != null) until { shown(counted) }
        tap("btnCloseTillConfirm")
        tap("btnVarianceCloseAnyway")
    }

    /** The open sale charged in cash with the tender button [tender], on to the paid screen. */
    fun payCash(tender: String) {
        tap("btnChargeAction")
        tap("tenderMethod-1")
        tap(tender)
        tap("btnPayPrint")
        until { shown(hasText("Payment complete")) }
    }

    /** The paid screen's "New sale", which arms after a short delay on the composition's clock. */
    fun newSale() {
        compose.mainClock.advanceTimeBy(1_000)
        tapNode(hasText("New sale"))
    }

    /** Kitchen printing in the settings: each of [destinations] ("<kitchen id>-<printer>") picked, and saved. */
    fun routeKitchens(vararg destinations: String) {
        tap("tab-Settings")
        tap("settingsKitchenPrinting")
        destinations.forEach { tap("kitchenDest-$it") }
        tap("kitchenRoutingSave")
    }

    /** A wedge scanner: the code's key presses and Enter. */
    fun scan(code: String) {
        val map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
        val target = activity()
        map.getEvents(code.toCharArray()).forEach { target.dispatchKeyEvent(it) }
        target.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        target.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        settle(150)
    }

    fun tap(tag: String) = tapNode(hasTestTag(tag))

    /** A node whose test tag starts with [prefix], for tags that carry a generated key. */
    fun tagged(prefix: String) = SemanticsMatcher("test tag $prefix*") {
        it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true
    }

    fun tapNode(matcher: SemanticsMatcher) {
        until { shown(matcher) }
        val node = compose.onAllNodes(matcher, useUnmergedTree = true)[0]
        runCatching { node.performScrollTo() }
        node.performClick()
        settle(150)
    }

    fun type(tag: String, text: String) {
        until { shown(hasTestTag(tag)) }
        compose.onAllNodes(hasSetTextAction() and hasTestTag(tag))[0].performTextReplacement(text)
        settle(100)
    }

    fun shown(matcher: SemanticsMatcher): Boolean =
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Lets the app's HTTP work (real time) and its main looper run until [done], or fails. */
    fun until(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) {
                throw AssertionError("timed out waiting on the screen:\n" +
                    compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.joinToString("\n") { compose.onAllNodes(isRoot())[it].printToString() })
            }
            settle(40)
        }
    }

    /**
     * [ms] of device time pass with nobody touching it, no real time: the main looper's clock
     * (which the stock apps' session reads when its package is instrumented) and the composition's.
     */
    fun idle(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 1_000L)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step))
            compose.mainClock.advanceTimeBy(step)
            left -= step
        }
    }

    /** The store's day when [onAnotherDayThanTheStore] began. */
    var storeDay: java.time.LocalDate = java.time.LocalDate.now(STORE)
        private set
    /** The receipt dates printed before [onAnotherDayThanTheStore] began. */
    private var datesBefore = emptyList<String>()

    /**
     * Runs [open] (the till's opening, or the whole sale) on a counter whose clock is set to a zone
     * that is on another day than the store's: Pago Pago (UTC-11) is a day behind Kuala Lumpur
     * until 19:00 there, Kiritimati (UTC+14) a day ahead from 18:00.
     */
    fun onAnotherDayThanTheStore(open: () -> Unit) {
        storeDay = java.time.LocalDate.now(STORE)
        datesBefore = printedDates()
        val zone = if (java.time.LocalTime.now(STORE).hour < 18) "Pacific/Pago_Pago" else "Pacific/Kiritimati"
        val device = java.util.TimeZone.getDefault()
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(zone))
        try { open() } finally { java.util.TimeZone.setDefault(device) }
    }

    /** Fails unless receipts were printed since [onAnotherDayThanTheStore] and each is dated by the store's day. */
    fun assertPrintedOnTheStoresDay() {
        val days = setOf(storeDay, java.time.LocalDate.now(STORE)).map { it.toString() }
        val dated = printedDates() - datesBefore.toSet()
        if (dated.isEmpty() || dated.any { it.removePrefix("Date:").trim().take(10) !in days }) {
            throw AssertionError("receipts not dated by the store's day $days: $dated")
        }
    }

    /**
     * Text holding a till or receipt number, which carries the day its till was opened on as days
     * since 1 January 2000: the store's day when the test began, or today's, as a till opened
     * before the store's midnight keeps numbering by its own day after it.
     */
    fun dayNumbered(before: String, after: String, substring: Boolean = false): SemanticsMatcher =
        setOf(storeDay, java.time.LocalDate.now(STORE))
            .map { hasText("$before${it.toEpochDay() - java.time.LocalDate.of(2000, 1, 1).toEpochDay()}$after", substring) }
            .reduce { one, other -> one or other }

    private fun printedDates() = StandIns.printed().lines().filter { it.startsWith("Date:") }

    /** Taps [tag], which opens the gallery, and picks a photo holding [png]. */
    fun pickPhoto(tag: String, png: ByteArray) = pickPhoto(hasTestTag(tag), png)

    /** Taps the node [opener] finds, which opens the gallery, and picks a photo holding [png]. */
    fun pickPhoto(opener: SemanticsMatcher, png: ByteArray) = pickFile(opener, "photo.png", png)

    /** Taps [tag], which opens a picker, and picks the file [name] holding [bytes], as AppShell's `pick` does. */
    fun pickFile(tag: String, name: String, bytes: ByteArray) = pickFile(hasTestTag(tag), name, bytes)

    private fun pickFile(opener: SemanticsMatcher, name: String, bytes: ByteArray) {
        tapNode(opener)
        val file = java.io.File(kotlin.io.path.createTempDirectory("picked").toFile(), name).apply { writeBytes(bytes) }
        val picker = shadowOf(activity()).nextStartedActivityForResult
        shadowOf(activity()).receiveResult(picker.intent, Activity.RESULT_OK, android.content.Intent().setData(PickedFiles.uri(file)))
        settle(300)
    }

    /** A DuitNow merchant QR payload for [merchant], its fields' lengths and its checksum. */
    fun paymentQr(merchant: String): String {
        fun field(id: String, value: String) = id + "%02d".format(value.length) + value
        val body = field("00", "01") + field("01", "11") +
            field("26", field("00", "A000000615000101") + field("02", "5140123456789")) +
            field("52", "5812") + field("53", "458") + field("58", "MY") + field("59", merchant) + field("60", "KL") + "6304"
        return body + com.garnevel.core.litesignup.SignUpRules.crc16(body)
    }

    /** [text] drawn as a QR code, as a PNG. */
    fun qrPng(text: String): ByteArray {
        val matrix = com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 400, 400)
        val image = java.awt.image.BufferedImage(400, 400, java.awt.image.BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 400) for (y in 0 until 400) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** A picture with no QR code in it, as a PNG. */
    fun plainPng(): ByteArray {
        val image = java.awt.image.BufferedImage(400, 400, java.awt.image.BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 400) for (y in 0 until 400) image.setRGB(x, y, if ((x / 50 + y / 50) % 2 == 0) 0xF0C040 else 0x3060A0)
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
    }

    fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        } while (System.currentTimeMillis() < end)
    }

    private companion object {
        /** The seed's store is in Kuala Lumpur. */
        val STORE: java.time.ZoneId = java.time.ZoneId.of("Asia/Kuala_Lumpur")
    }
}
