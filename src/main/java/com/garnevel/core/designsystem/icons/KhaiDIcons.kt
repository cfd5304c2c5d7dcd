/*
 * Defines a set of 24×24 vector icons as properties of a singleton object. Each property is
 * delegated to a Lazy that parses SVG path strings into an ImageVector only when the property is
 * first read. The line builder strokes every path at width 2 with round caps and joins and no
 * fill, while the filled builder fills each path and draws no stroke. The circle and roundedRect
 * helpers turn simple shapes into path strings that both builders accept alongside hand-written
 * path data. All gathers the icons into one list, so reading it builds every icon not yet built.
 */
package com.garnevel.core.designsystem.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp
import kotlin.LazyThreadSafetyMode

/**
 * The KhaiD icon set — 24×24 icons drawn on the same grid. Line icons are
 * built with [line], the filled ones with [filled]. Geometry is built in code
 * from path data and simple shapes, and each icon is created lazily on first use.
 */
// `All` is capitalised to read as the whole set rather than one icon.
@Suppress("ObjectPropertyNaming")
object KhaiDIcons {

    // ── Domain ─────────────────────────────────────────────────
    val sync: ImageVector by line("sync",
        "M7 18h10a4 4 0 0 0 .6-7.95A6 6 0 0 0 6.2 9.1 4.5 4.5 0 0 0 7 18z",
        "M9.5 13.5l2 2 3.5-3.5")
    val update: ImageVector by line("update", "M12 3v11", "M7.5 9.5 12 14l4.5-4.5", "M5 20h14")
    /**
     * Each slider track is split into two segments with a gap where its knob sits. The top gap
     * runs from x 13 to 17, matching the circle at x 15 with radius 2.
     */
    val sliders: ImageVector by line("sliders",
        "M4 7h9", "M17 7h3", "M4 17h3", "M11 17h9",
        circle(15f, 7f, 2f), circle(9f, 17f, 2f))
    val logout: ImageVector by line("logout",
        "M15 4h3a2 2 0 0 1 2 2v12a2 2 0 0 1-2 2h-3", "M10 17l-5-5 5-5", "M5 12h11")
    /**
     * The shackle starts and ends at y 11, the top edge of the rounded body, so the two shapes
     * meet without a gap.
     */
    val lock: ImageVector by line("lock", roundedRect(5f, 11f, 14f, 10f, 2f), "M8 11V8a4 4 0 0 1 8 0v3")
    val printer: ImageVector by line("printer", "M7 9V4h10v5", "M7 14h10v6H7z", roundedRect(3f, 9f, 18f, 8f, 2f))
    val scan: ImageVector by line("scan",
        "M4 8V6a2 2 0 0 1 2-2h2", "M16 4h2a2 2 0 0 1 2 2v2",
        "M20 16v2a2 2 0 0 1-2 2h-2", "M8 20H6a2 2 0 0 1-2-2v-2", "M8 9v6", "M12 9v6", "M16 9v6")
    val back: ImageVector by line("back", "M19 12H5", "M11 6l-6 6 6 6")
    /** Three finder squares and a few modules, the way a QR code reads at a glance. */
    val qr: ImageVector by line("qr",
        roundedRect(4f, 4f, 6f, 6f, 1f), roundedRect(14f, 4f, 6f, 6f, 1f), roundedRect(4f, 14f, 6f, 6f, 1f),
        "M14 14h2", "M18 14h2", "M14 18h2v2", "M19 19v1")
    /**
     * The handle starts at (16, 16), about 7.07 units from the lens centre, just past its 6.5
     * radius, so the stroke touches the rim.
     */
    val search: ImageVector by line("search", circle(11f, 11f, 6.5f), "M16 16l4.5 4.5")
    val calendar: ImageVector by line("calendar",
        roundedRect(3.5f, 5f, 17f, 15.5f, 2.5f), "M3.5 10h17", "M8 3v4", "M16 3v4")
    val clock: ImageVector by line("clock", circle(12f, 12f, 8.5f), "M12 7.5V12l3 2")
    val person: ImageVector by line("person", circle(12f, 8f, 4f), "M4.5 20a7.5 7.5 0 0 1 15 0")
    val pin: ImageVector by line("pin", "M12 21s-6.5-5.6-6.5-11a6.5 6.5 0 0 1 13 0c0 5.4-6.5 11-6.5 11z", circle(12f, 10f, 2.5f))
    val note: ImageVector by line("note", "M5 4h10l4 4v12H5z", "M14 4v5h5", "M8 13h8", "M8 17h5")
    val chevron: ImageVector by line("chevron", "M9 6l6 6-6 6")
    /**
     * Each radius-8 arc ends in a short straight run. Its arrowhead is a separate corner path
     * whose corner lands on that run's end, at (4, 9) and at (20, 15).
     */
    val refresh: ImageVector by line("refresh",
        "M20 11a8 8 0 0 0-14.3-4.3L4 9", "M4 4v5h5",
        "M4 13a8 8 0 0 0 14.3 4.3L20 15", "M20 20v-5h-5")
    // ── Generic ────────────────────────────────────────────────
    val plus: ImageVector by line("plus", "M12 5v14", "M5 12h14")
    val minus: ImageVector by line("minus", "M5 12h14")
    val bluetooth: ImageVector by line("bluetooth", "M7 7l10 10-5 4V3l5 4L7 17")
    val check: ImageVector by line("check", "M5 12.5l4.5 4.5L19 7.5")
    /**
     * "M12 20h.01" is far shorter than the stroke width, so round caps turn it into a dot about 2
     * units across. The dots in alert and info are drawn the same way.
     */
    val wifiOff: ImageVector by line("wifiOff",
        "M3 3l18 18",
        "M8.5 16.4a5 5 0 0 1 7 0",
        "M5 12.9a10 10 0 0 1 4.2-2.4",
        "M2 9.3a15 15 0 0 1 4.3-2.6",
        "M11 5.1A15 15 0 0 1 22 9.3",
        "M12 20h.01")
    val alert: ImageVector by line("alert",
        "M12 9v4", "M12 17h.01",
        "M10.3 3.9 2.4 18a2 2 0 0 0 1.7 3h15.8a2 2 0 0 0 1.7-3L13.7 3.9a2 2 0 0 0-3.4 0z")
    val backspace: ImageVector by line("backspace",
        "M21 5H9l-6 7 6 7h12z", "M12 9l6 6", "M18 9l-6 6")

    // ── Category glyphs ────────────────────────────────────────
    val table: ImageVector by line("table",
        roundedRect(3f, 8f, 18f, 4f, 1.5f), "M6 12v7", "M18 12v7", "M9 5h6")
    val bag: ImageVector by line("bag", "M5 8h14l-1 12H6z", "M9 8V6a3 3 0 0 1 6 0v2")
    val cloche: ImageVector by line("cloche", "M3 17h18", "M5 17a7 7 0 0 1 14 0", "M12 10V8")
    val users: ImageVector by line("users",
        circle(9f, 8f, 3.5f), "M3 20a6 6 0 0 1 12 0",
        "M16 4.5a3.5 3.5 0 0 1 0 7", "M18 14.3A6 6 0 0 1 21 20")
    val send: ImageVector by line("send", "M4 12l16-8-6 16-3-6z", "M11 14l9-10")
    val tally: ImageVector by line("tally",
        roundedRect(5f, 4.5f, 14f, 16f, 2f), "M9 3h6v3H9z",
        "M9 11v5", "M12 11v5", "M15 11v5", "M7.5 15.5l9-3.5")
    val hash: ImageVector by line("hash", "M5 9h14", "M5 15h14", "M10 4 8 20", "M16 4l-2 16")
    val listCheck: ImageVector by line("listCheck",
        "M10 6h10", "M10 12h10", "M10 18h10",
        "M3.5 6l1.5 1.5 2.5-2.5", "M3.5 12l1.5 1.5 2.5-2.5", "M3.5 18l1.5 1.5 2.5-2.5")
    val audit: ImageVector by line("audit",
        circle(10.5f, 10.5f, 6.5f), "M15.5 15.5 20 20", "M8.5 12.5V11", "M12.5 12.5V8.5")
    val flag: ImageVector by line("flag", "M5 21V4", "M5 4h11l-2 4 2 4H5")
    val box: ImageVector by line("box",
        "M3.5 8 12 4l8.5 4v8.5L12 21l-8.5-4.5z", "M3.5 8 12 12l8.5-4", "M12 12v9")
    val truck: ImageVector by line("truck",
        "M3 6h11v10H3z", "M14 10h4l3 3v3h-7",
        circle(7f, 18f, 2f), circle(17f, 18f, 2f))
    val collect: ImageVector by line("collect", "M4 11v8a1 1 0 0 0 1 1h14a1 1 0 0 0 1-1v-8", "M12 15V3", "M8 7l4-4 4 4")
    val receipt: ImageVector by line("receipt",
        "M6 3h12v18l-3-2-3 2-3-2-3 2z", "M9 8h6", "M9 12h6", "M9 16h3")
    val link: ImageVector by line("link",
        "M10 14a4 4 0 0 0 5.7 0l3-3a4 4 0 0 0-5.7-5.7l-1 1",
        "M14 10a4 4 0 0 0-5.7 0l-3 3a4 4 0 0 0 5.7 5.7l1-1")
    val doc: ImageVector by line("doc", "M6 3h8l4 4v14H6z", "M14 3v4h4", "M9 12h6", "M9 16h6")
    val store: ImageVector by line("store",
        "M4 10v10h16V10", "M3 10l2-6h14l2 6",
        "M3 10a3 3 0 0 0 6 0 3 3 0 0 0 6 0 3 3 0 0 0 6 0", "M10 20v-5h4v5")
    /**
     * Large-arc flag 1 sends the radius-8 arc the long way round from (4, 12) to (6.3, 6.4),
     * leaving a gap at the top left for the arrowhead.
     */
    val history: ImageVector by line("history", "M4 12a8 8 0 1 0 2.3-5.6", "M4 4v4h4", "M12 8v4l3 2")
    /**
     * The first arc, small and with sweep 1, runs from (20, 14.5) to (9.5, 4) and forms the inner
     * edge. The large arc back to the start forms the outer edge of the crescent.
     */
    val moon: ImageVector by line("moon", "M20 14.5A8 8 0 0 1 9.5 4a8 8 0 1 0 10.5 10.5z")
    val sun: ImageVector by line("sun",
        circle(12f, 12f, 4f),
        "M12 2v2", "M12 20v2", "M4.9 4.9l1.4 1.4", "M17.7 17.7l1.4 1.4",
        "M2 12h2", "M20 12h2", "M4.9 19.1l1.4-1.4", "M17.7 6.3l1.4-1.4")
    val tag: ImageVector by line("tag", "M3 12V4h8l10 10-8 8z", circle(7.5f, 8.5f, 1.5f))
    val pulse: ImageVector by line("pulse", "M3 12h4l3-7 4 14 3-7h4")
    val shield: ImageVector by line("shield",
        "M12 3l7 3v5c0 4.4-3 8-7 9.5C8 19 5 15.4 5 11V6z")

    /** Photo capture. */
    val camera: ImageVector by line("camera",
        "M4 8h3l2-3h6l2 3h3v11H4z", circle(12f, 13f, 3.5f))

    val handshake: ImageVector by line("handshake",
        "M3 11l4-4 5 2 5-2 4 4",
        "M7 7l-4 4 6 6 3-3",
        "M17 7l4 4-6 6-3-3",
        "M9 13l2 2",
        "M12 12l2 2")

    // ── Settings / misc ────────────────────────────────────────
    val chart: ImageVector by line("chart", "M5 20V10", "M12 20V4", "M19 20v-7")
    /**
     * Connector ends sit on the circle rims. For example, (8.6, 13.5) lies 3.0 units from the
     * centre (6, 12), which is exactly the radius.
     */
    val share: ImageVector by line("share",
        circle(18f, 5f, 3f), circle(6f, 12f, 3f), circle(18f, 19f, 3f),
        "M8.6 13.5l6.8 4", "M15.4 6.5l-6.8 4")
    val edit: ImageVector by line("edit", "M4 20h4L19 9l-4-4L4 16z", "M13.5 6.5l4 4")
    val info: ImageVector by line("info", circle(12f, 12f, 8.5f), "M12 11v5.5", "M12 7.9h.01")

    // ── Small additions ────────────────────────────────────────
    val close: ImageVector by line("close", "M6.5 6.5l11 11", "M17.5 6.5l-11 11")
    val home: ImageVector by line("home",
        "M4 10.5 12 4l8 6.5", "M6 9v11h12V9", "M10 20v-5h4v5")
    val chevronDown: ImageVector by line("chevronDown", "M6 9l6 6 6-6")

    // ── Filled / extra line ────────────────────────────────────
    /** Three filled dots in a row. */
    val more: ImageVector by filled("more",
        circle(5f, 12f, 1.8f), circle(12f, 12f, 1.8f), circle(19f, 12f, 1.8f))

    /**
     * The "s" commands mirror the previous curve's last control point, so the meridian stays
     * smooth where its halves meet at the equator.
     */
    val globe: ImageVector by line("globe",
        circle(12f, 12f, 8.5f),
        "M3.5 12h17",
        "M12 3.5c2.3 2.4 3.5 5.2 3.5 8.5s-1.2 6.1-3.5 8.5c-2.3-2.4-3.5-5.2-3.5-8.5s1.2-6.1 3.5-8.5z")

    /** Every icon of the set, as one list. */
    val All: List<ImageVector> by lazy(LazyThreadSafetyMode.NONE) {
        // Holds each icon declared above, with qr placed last. Building this list reads every
        // property, so the first access to All builds all icons that have not been built yet.
        listOf(
            sync, update, sliders, logout, lock, printer, scan, back, search,
            calendar, clock, person, pin, note, chevron, refresh, plus, minus,
            bluetooth, check, wifiOff, alert, backspace, table, bag, cloche,
            users, send, tally, hash, listCheck, audit, flag, box, truck,
            collect, receipt, link, doc, store, history, moon, sun, tag, pulse,
            shield, camera, handshake, chart, share, edit, info, close, more,
            home, chevronDown, globe, qr,
        )
    }
}

/** Lazily built 24×24 stroked icon (round caps and joins, width 2) from SVG path strings. */
private fun line(name: String, vararg paths: String): Lazy<ImageVector> = lazy(LazyThreadSafetyMode.NONE) {
    // Runs once, on the first read of the delegated property. LazyThreadSafetyMode.NONE does no
    // locking, so that first read is expected from one thread. Size and viewport are both 24, so
    // one path unit equals one dp.
    ImageVector.Builder("KhaiD.$name", 24.dp, 24.dp, 24f, 24f).apply {
        // Each string becomes a separate path with the same stroke, so shapes from circle or
        // roundedRect need not connect to the hand-written segments.
        paths.forEach { d ->
            addPath(
                PathParser().parsePathString(d).toNodes(),
                fill = null,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }.build()
}

/** Lazily built 24×24 filled icon from SVG path strings. */
private fun filled(name: String, vararg paths: String): Lazy<ImageVector> = lazy(LazyThreadSafetyMode.NONE) {
    ImageVector.Builder("KhaiD.$name", 24.dp, 24.dp, 24f, 24f).apply {
        // Only fill is set, so these paths draw no outline. NonZero keeps regions inside
        // overlapping subpaths of one path filled instead of cancelling them.
        paths.forEach { d -> addPath(PathParser().parsePathString(d).toNodes(), fill = SolidColor(Color.Black), pathFillType = PathFillType.NonZero) }
    }.build()
}

/**
 * An SVG arc whose end equals its start draws nothing, so the circle is made of two half-circle
 * arcs: across by 2r, then back by -2r. Example: circle(12f, 12f, 8.5f) gives "M3.5 12.0a8.5 8.5 0
 * 1 0 17.0 0a8.5 8.5 0 1 0 -17.0 0z", since Floats print with a decimal point.
 */
private fun circle(cx: Float, cy: Float, r: Float): String =
    "M${cx - r} ${cy}a$r $r 0 1 0 ${2 * r} 0a$r $r 0 1 0 ${-2 * r} 0z"

/**
 * Traces clockwise, starting where the top-left corner arc ends, with a quarter arc of radius r at
 * each corner. r should be at most half of w and h, or the straight runs reverse. Example:
 * roundedRect(5f, 11f, 14f, 10f, 2f) visits (7,11), (17,11), (19,13), (19,19), (17,21), (7,21),
 * (5,19), (5,13) and then returns to (7,11).
 */
private fun roundedRect(
    x: Float,
    y: Float,
    w: Float,
    h: Float,
    r: Float,
): String = buildString {
    append("M${x + r} ${y}")
    append("H${x + w - r}")
    // Sweep flag 1 turns clockwise in the y-down viewport, so each corner bulges outward. This arc
    // ends r right and r down, at the top of the right edge.
    append("a$r $r 0 0 1 $r $r")
    append("V${y + h - r}")
    append("a$r $r 0 0 1 ${-r} $r")
    append("H${x + r}")
    append("a$r $r 0 0 1 ${-r} ${-r}")
    append("V${y + r}")
    // This arc lands back on the starting point, so the closing z adds no visible segment.
    append("a$r $r 0 0 1 $r ${-r}")
    append("z")
}
