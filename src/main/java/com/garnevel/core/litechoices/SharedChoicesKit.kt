/*
 * Shared Compose building blocks for choice screens: a page scaffold with a fixed top bar, a
 * scrolling middle and a fixed bottom area, plus buttons, chips, pills, switches, checkboxes,
 * cards, text inputs, a price input, chevron rows and small drawn badges. Most components read
 * colors from LocalLitePalette during composition and text styles through T, and a few use the
 * file-level color constants. No state is held here: each stateful control takes its current value
 * (on, value, text, busy) and reports changes through a callback, so the caller must store the new
 * value and pass it back before anything changes on screen. Several nodes get test tags through
 * Modifier.tag.
 */
package com.garnevel.core.litechoices

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.liteui.LiteType
import com.garnevel.core.liteui.LocalLitePalette

/**
 * Short alias for LiteType; every text style here, and the off, faint and rowLine colors, are read
 * through it.
 */
val T = LiteType

/**
 * Background of the Many variant of GroupBadge.
 */
val ManyBg = Color(0xFFECE4FA)

/**
 * Fill of the even-indexed dots in the Many badge.
 */
val ManyInk = Color(0xFF4B2F86)

val GreyBg = Color(0xFFEEF0F3)

/**
 * Fill of the small marker dot OptionDot draws when included is true.
 */
val GreyInk = Color(0xFF525D6E)

/** hook-id 标签，直接当资源 id。 */
fun Modifier.tag(id: String): Modifier = this.semantics { testTagsAsResourceId = true }.testTag(id)

/**
 * Three stacked regions: the top bar and bottom area size to their content, and the middle column
 * takes the remaining height through weight(1f) and scrolls. Only the middle column scrolls, so
 * the top bar, the problem message and the footer stay in view at any scroll position.
 */
@Composable
fun ChoicesPage(
    onBack: (() -> Unit)?,
    topTitle: String? = null,
    topTrailing: (@Composable RowScope.() -> Unit)? = null,
    /** 顶区自定义槽：填了就替代默认 topTitle。 */
    header: (@Composable () -> Unit)? = null,
    title: String? = null,
    problem: String? = null,
    footer: @Composable ColumnScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    val p = LocalLitePalette.current
    // imePadding sits on the outermost column, so an open keyboard shrinks the weighted middle
    // region and the footer stays above the keyboard.
    Column(Modifier.fillMaxSize().background(p.light).imePadding()) {
        // 顶区：返回钮 + 标题 + 可选 trailing
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Passing null for onBack removes the back circle, and the title slot then starts at
            // the row's 16dp start padding.
            if (onBack != null) BackCircle(onBack)
            // Branch order matters: header is checked first, so topTitle is ignored whenever a
            // header is given. If neither is given, a weighted Spacer still fills the row so that
            // topTrailing stays at the right edge.
            when {
                header != null -> Box(Modifier.weight(1f)) { header() }
                topTitle != null -> Text(
                    topTitle,
                    modifier = Modifier.weight(1f).tag("lscTopTitle"),
                    color = p.ink,
                    style = T.rowTitle.copy(fontSize = 18.sp, lineHeight = 22.sp),
                )
                else -> Spacer(Modifier.weight(1f))
            }
            // Invoked with the Row's own scope, so the trailing content can use RowScope
            // modifiers. It follows the weighted slot, which keeps it at the row's end.
            topTrailing?.invoke(this)
        }
        // 可滚内容区
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Unlike topTitle, this title sits inside the scrolling column and scrolls away with
            // the content.
            if (title != null) {
                Text(title, modifier = Modifier.padding(top = 6.dp).tag("lscTitle"), color = p.ink, style = T.h1)
            }
            content()
            // Adds 4dp to the 10dp arrangement gap, so the last content item ends 14dp above the
            // bottom of the scroll area.
            Spacer(Modifier.height(4.dp))
        }
        // 底区固定：问题提示 + footer
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 22.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The problem text lives in the fixed bottom area above the footer, so it stays
            // visible even when the content is scrolled.
            if (problem != null) {
                Text(
                    problem,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(p.errorBg).padding(12.dp).tag("lscProblem"),
                    color = p.error,
                    style = T.rowSub.copy(fontSize = 14.sp, lineHeight = 19.sp),
                )
                // With the column's spacedBy(4.dp), the problem box and the first footer item end
                // up 12dp apart: a 4dp gap, this 4dp spacer, then another 4dp gap.
                Spacer(Modifier.height(4.dp))
            }
            footer()
        }
    }
}

/**
 * 44dp circular back button. The arrow icon has no description of its own; the whole circle
 * carries the lsc_cancel string for accessibility.
 */
@Composable
private fun BackCircle(onBack: () -> Unit) {
    val p = LocalLitePalette.current
    // stringResource is composable and cannot be called inside the semantics block, so the string
    // is resolved here first.
    val cancelDesc = stringResource(R.string.lsc_cancel)
    Box(
        Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(Color.White)
            .border(1.dp, p.edge, CircleShape)
            .clickable(onClick = onBack)
            .semantics { contentDescription = cancelDesc }
            .tag("lscBack"),
        contentAlignment = Alignment.Center,
    ) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null, tint = p.ink) }
}

// ── Btn（Primary 主色底 / Quiet 透明 / Line 白底描边 / Danger 白底红描边；高 56/46/56/50） ──────────

@Composable
fun Btn(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: BtnKind = BtnKind.Primary,
    busy: Boolean = false,
    icon: ImageVector? = null,
) {
    val p = LocalLitePalette.current
    // Each kind maps to a background and a content color. The content color is used for the label,
    // the icon and the busy spinner.
    val (bg, ink) = when (kind) {
        BtnKind.Primary -> p.primary to Color.White
        BtnKind.Quiet -> Color.Transparent to p.primaryDark
        BtnKind.Line -> Color.White to p.primaryDark
        BtnKind.Danger -> Color.White to p.error
    }
    // Quiet is 46dp and Danger is 50dp; Primary and Line fall through to 56dp.
    val h = when (kind) { BtnKind.Quiet -> 46.dp; BtnKind.Danger -> 50.dp; else -> 56.dp }
    // 28dp is half of the 56dp height, so Primary and Line buttons render as full pills.
    val shape = RoundedCornerShape(28.dp)
    Box(
        modifier
            .fillMaxWidth()
            .height(h)
            .clip(shape)
            .background(bg)
            .then(
                when (kind) {
                    // The border is applied after clip and background, so it is drawn on top of
                    // the fill and follows the same rounded shape.
                    BtnKind.Line -> Modifier.border(2.dp, p.light2, shape)
                    BtnKind.Danger -> Modifier.border(1.5.dp, p.error, shape)
                    else -> Modifier
                },
            )
            .clickable { if (!busy) onClick() }
            .semantics { role = Role.Button },
        contentAlignment = Alignment.Center,
    ) {
        // busy only swaps the label for a spinner and short-circuits onClick inside the click
        // lambda. The Box stays clickable, so taps during busy are accepted but do nothing.
        if (busy) {
            // The spinner is tinted with the kind's content color, so it shows against that kind's
            // background.
            CircularProgressIndicator(Modifier.size(22.dp), color = ink, strokeWidth = 2.5.dp)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (icon != null) Icon(icon, null, Modifier.size(20.dp), tint = ink)
                // The text style is chosen from the height, not the kind. Only 56dp buttons
                // (Primary and Line) get T.button, while Quiet and Danger get T.quiet, so changing
                // a kind's height also changes its text style.
                Text(text, color = ink, textAlign = TextAlign.Center, style = if (h == 56.dp) T.button else T.quiet)
            }
        }
    }
}

// ── Chip（选中 light2 底 + primary 描边 + primaryDark 字；可 dashed；单行省略；高/内距/字体样式 可参数化） ──

@Composable
fun Chip(
    text: String,
    on: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    dashed: Boolean = false,
    minHeight: Dp = 44.dp,
    pad: Dp = 14.dp,
    style: androidx.compose.ui.text.TextStyle = T.chip,
) {
    val p = LocalLitePalette.current
    val shape = RoundedCornerShape(22.dp)
    // heightIn sets only a minimum, so a larger style or minHeight lets the chip grow. The clip
    // shape keeps a fixed 22dp radius either way.
    Box(
        modifier
            .heightIn(min = minHeight)
            .clip(shape)
            .background(if (on) p.light2 else Color.White)
            .then(
                if (dashed) {
                    // Dashed chips draw their own outline instead of using border, and the outline
                    // color is p.edge whether or not the chip is on. Only the fill and text color
                    // show the selection.
                    Modifier.drawBehind {
                        // The stroke is inset by half its width so it is not cut by the clip. For
                        // example, at 2px per dp sw is 4px, so the rect starts at 2,2 and is 4px
                        // smaller in each dimension. The dash intervals of 10 and 7 are raw
                        // pixels, not dp.
                        val sw = 2.dp.toPx()
                        // The corner radius is half the measured height, so the dashed outline
                        // stays a full pill at any chip height.
                        drawRoundRect(
                            color = p.edge,
                            topLeft = androidx.compose.ui.geometry.Offset(sw / 2, sw / 2),
                            size = androidx.compose.ui.geometry.Size(size.width - sw, size.height - sw),
                            cornerRadius = androidx.compose.ui.geometry.CornerRadius(size.height / 2),
                            style = Stroke(
                                width = sw,
                                pathEffect = androidx.compose.ui.graphics.PathEffect.dashPathEffect(floatArrayOf(10f, 7f)),
                            ),
                        )
                    }
                } else {
                    // A solid chip signals selection through the border color as well: p.primary
                    // when on, p.edge when off.
                    Modifier.border(2.dp, if (on) p.primary else p.edge, shape)
                },
            )
            .clickable(onClick = onClick)
            .padding(horizontal = pad),
        contentAlignment = Alignment.Center,
    ) {
        // Text is kept to one line and truncated with an ellipsis, so long labels never raise the
        // chip's height.
        Text(
            text,
            color = if (on) p.primaryDark else p.ink,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = style,
        )
    }
}

// ── Tag（pill：bg 底 + fg 字、小字号、单行）───────────────────

@Composable
fun Tag(text: String, bg: Color, fg: Color, modifier: Modifier = Modifier, height: Dp = 24.dp, fontSize: Int = 12) {
    // The corner radius is half the height, so the pill stays fully rounded at any height; the
    // default 24dp gives 12dp corners. fontSize is an Int read as sp. Colors come only from bg and
    // fg, not from the palette.
    Box(
        modifier
            .height(height)
            .clip(RoundedCornerShape(height / 2))
            .background(bg)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = fg, maxLines = 1, style = T.tag.copy(fontSize = fontSize.sp)) }
}

// ── Toggle（52×32 轨；开=primary+右侧滑块，关=off 色+左侧滑块；整块可点） ────

@Composable
fun Toggle(
    on: Boolean,
    onToggle: () -> Unit,
    label: String,
    modifier: Modifier = Modifier,
) {
    val p = LocalLitePalette.current
    // The knob is 24dp plus 4dp padding on each side, which exactly fills the 32dp track height
    // and leaves 20dp of travel across the 52dp width. The knob moves by switching alignment, so
    // it jumps rather than slides.
    Box(
        modifier
            .size(52.dp, 32.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (on) p.primary else T.off)
            .clickable(onClick = onToggle)
            .semantics {
                // The Box has no Text child, so label is the only accessible name. The role and
                // state below let accessibility services report it as an on/off switch.
                contentDescription = label
                role = Role.Switch
                toggleableState = if (on) androidx.compose.ui.state.ToggleableState.On else androidx.compose.ui.state.ToggleableState.Off
            },
    ) {
        // padding comes before size, so the 24dp knob keeps a 4dp margin from the track edge at
        // both ends.
        Box(
            Modifier
                .align(if (on) Alignment.CenterEnd else Alignment.CenterStart)
                .padding(4.dp)
                .size(24.dp)
                .shadow(1.dp, CircleShape)
                .clip(CircleShape)
                .background(Color.White),
        )
    }
}

// ── Check（复选框 26 方 圆角 8；选中 primary+白 check；整块 44 可点）────────────

@Composable
fun Check(
    on: Boolean,
    onToggle: () -> Unit,
    label: String,
    modifier: Modifier = Modifier,
) {
    val p = LocalLitePalette.current
    // The 44dp outer box is the touch target and carries the semantics; the visible square inside
    // is only 26dp.
    Box(
        modifier
            .size(44.dp)
            .clickable(onClick = onToggle)
            .semantics {
                contentDescription = label
                role = Role.Checkbox
                toggleableState = if (on) androidx.compose.ui.state.ToggleableState.On else androidx.compose.ui.state.ToggleableState.Off
            },
        contentAlignment = Alignment.Center,
    ) {
        // When off, the square is white with a T.off border. When on, the border is dropped and
        // the square is filled with p.primary.
        Box(
            Modifier
                .size(26.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(if (on) p.primary else Color.White)
                .then(if (on) Modifier else Modifier.border(2.dp, T.off, RoundedCornerShape(8.dp))),
            contentAlignment = Alignment.Center,
        ) {
            // The check icon is drawn only in the on state, in white so it shows on the primary
            // fill.
            if (on) Icon(Icons.Filled.Check, null, Modifier.size(18.dp), tint = Color.White)
        }
    }
}

// ── Card（白底 圆角 18）+ Divider ────────────────────────────────────────────

@Composable
fun Card(
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(14.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // shadow comes before clip so the shadow is drawn outside the rounded clip. padding comes last
    // so it insets the content inside the white background.
    Column(
        modifier
            .fillMaxWidth()
            .shadow(2.dp, RoundedCornerShape(18.dp))
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White)
            .padding(padding),
        content = content,
    )
}

/**
 * A 1dp full-width line in T.rowLine.
 */
@Composable
fun Divider() { Box(Modifier.fillMaxWidth().height(1.dp).background(T.rowLine)) }

// ── Field（56 高 / 圆角 14 / 白底 / edge 描边 + ink 字；空值时显示 placeholder） ──

@Composable
fun Field(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    height: Dp = 56.dp,
    style: androidx.compose.ui.text.TextStyle = T.field,
) {
    val p = LocalLitePalette.current
    Box(
        modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .border(2.dp, p.edge, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The placeholder is a separate Text stacked under the BasicTextField in the same Box. It
        // is composed only while value is empty and disappears on the first character.
        if (value.isEmpty()) Text(placeholder, color = T.faint, style = style)
        // The raw text goes to onChange unfiltered, and the caller's style is reused with its
        // color replaced by p.ink.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = style.copy(color = p.ink),
            singleLine = true,
        )
    }
}

/** 价格输入：空时显示 "+0.00" 占位。 */
@Composable
fun PriceBox(text: String, onChange: (String) -> Unit, modifier: Modifier = Modifier, width: Dp = 84.dp) {
    val p = LocalLitePalette.current
    Box(
        modifier
            .width(width)
            .height(40.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .border(2.dp, p.edge, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // This literal is shown only while text is empty and does not pass through the input
        // filter.
        if (text.isEmpty()) Text("+0.00", color = T.faint, style = T.mono)
        // Each edit is filtered before reaching the caller: "12a.3,4" becomes "12.34", and
        // "123456789" becomes "12345678" because take(8) runs after filtering. Both the Box
        // alignment and the text style align to the end, so the amount sits at the right.
        BasicTextField(
            value = text,
            onValueChange = { raw ->
                // 只留数字/小数点，最多 8 位
                val k = raw.filter { it.isDigit() || it == '.' }.take(8)
                onChange(k)
            },
            modifier = Modifier.fillMaxWidth(),
            textStyle = T.mono.copy(color = p.ink, textAlign = TextAlign.End),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
        )
    }
}

// ── ChevronRow（最低 56 高，内容 + primaryDark ›） ──────────────

@Composable
fun ChevronRow(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    val p = LocalLitePalette.current
    // spacedBy packs children toward the start, so the chevron follows the content directly unless
    // the content uses weight to push it to the right edge.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
        Icon(Icons.Filled.ChevronRight, null, Modifier.size(20.dp), tint = p.primaryDark)
    }
}

// ── GroupBadge（40 方）：Many=ManyBg + 四个圆点 / 其它=light2 + primary 横纹 ───────────────────

@Composable
fun GroupBadge(kind: GroupKind, modifier: Modifier = Modifier) {
    val p = LocalLitePalette.current
    // Only GroupKind.Many gets the dotted drawing; every other kind gets the striped drawing on
    // p.light2.
    val many = kind == GroupKind.Many
    Box(
        modifier
            .size(40.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (many) ManyBg else p.light2)
            .drawBehind {
                val s = size
                if (many) {
                    // Dot centers are fractions of the box's width and height, so the pattern
                    // scales with any size the modifier allows.
                    val dots = listOf(0.32f to 0.36f, 0.64f to 0.34f, 0.40f to 0.66f, 0.70f to 0.66f)
                    // The radius is 11% of the smaller side; in a 40dp box that is 4.4dp.
                    val r = s.minDimension * 0.11f
                    // Even indices use ManyInk and odd indices use the other fixed color, so the
                    // four dots alternate.
                    dots.forEachIndexed { i, (fx, fy) ->
                        drawCircle(color = if (i % 2 == 0) ManyInk else Color(0xFFF2A93B), radius = r,
                            center = androidx.compose.ui.geometry.Offset(s.width * fx, s.height * fy))
                    }
                } else {
                    // Four bars sit at 30, 45, 60 and 75 percent of the height, all starting at 22
                    // percent of the width. Their widths shrink by 10 points each: 56, 46, 36 and
                    // 26 percent, which in a 40dp box is 22.4, 18.4, 14.4 and 10.4dp.
                    listOf(0.30f, 0.45f, 0.60f, 0.75f).forEachIndexed { i, fy ->
                        val y = s.height * fy
                        val w = s.width * (0.56f - i * 0.10f)
                        // Bar thickness and corners are raw pixels (5f and 2.5f), not dp.
                        // Offsetting y by 2.5 centers each 5px bar on its line.
                        drawRoundRect(p.primary, androidx.compose.ui.geometry.Offset(s.width * 0.22f, y - 2.5f),
                            androidx.compose.ui.geometry.Size(w, 5f), cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.5f))
                    }
                }
            },
    )
}

// ── OptionDot（30 方框内 22 圆点：按 index 循环取色；included 时深色 + 左上小点） ──────────────────

@Composable
fun OptionDot(index: Int, included: Boolean) {
    // 实心圆点，颜色按 index 循环
    val palette = listOf(
        Color(0xFFE8684A), Color(0xFFF2A93B), Color(0xFF7A3B1C), Color(0xFF2E9E6A),
        Color(0xFF4B2F86), Color(0xFFC9CFD8),
    )
    // Colors cycle through the six palette entries by index % size, so index 7 gets the second
    // color. index must be non-negative, because Kotlin's % keeps the sign of the left operand.
    Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) {
        // When included, a fixed dark fill replaces the cycled color, so included dots look the
        // same at every index.
        Box(Modifier.size(22.dp).clip(CircleShape).background(if (included) Color(0xFF141A24) else palette[index % palette.size]))
        // The marker is centered in the 30dp box and then shifted 3dp left and up, so it sits near
        // the middle of the large dot, slightly toward its top-left.
        if (included) Box(Modifier.offset((-3).dp, (-3).dp).size(6.dp).clip(CircleShape).background(GreyInk))
    }
}
