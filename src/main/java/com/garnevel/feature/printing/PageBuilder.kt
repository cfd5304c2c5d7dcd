package com.garnevel.feature.printing

/** Mutable pen for composing one paginated document: records draw ops,
 * advances the cursor and starts new pages on request. */
class PageBuilder(private val spec: PageSpec) {

    var y = spec.marginMm
        private set
    private var current = mutableListOf<DrawOp>()
    private val completed = mutableListOf<MutableList<DrawOp>>()

    /** Optional header that newPage runs at the top of every new page. */
    private var repeatingHeader: ((PageBuilder) -> Unit)? = null
    fun beginRepeatingHeader(header: (PageBuilder) -> Unit) { repeatingHeader = header }
    fun endRepeatingHeader() { repeatingHeader = null }

    fun op(op: DrawOp) { current += op }
    fun advance(dy: Double) { y += dy }

    /** Emits a text op at the cursor and advances by its line height. */
    fun text(text: String, xMm: Double, style: TextStyle = TextStyle(), widthMm: Double = 0.0) {
        op(DrawOp.Text(xMm, y, text, style, widthMm))
        advance(lineHeight(style))
    }

    fun rule(spec: PageSpec) {
        op(DrawOp.Line(spec.marginMm, y, spec.widthMm - spec.marginMm))
        advance(2.0)
    }

    /** Would `heightMm` more of content fit above the footer reserve? */
    fun fits(heightMm: Double): Boolean =
        y + heightMm <= spec.contentBottomMm - FOOTER_RESERVE_MM

    /**
     * The continued note sits 4 mm above the page label that build adds at the content bottom.
     */
    fun newPage(context: TaxInvoiceContext) {
        // Continued-note at the page foot, then break.
        op(DrawOp.Text(spec.marginMm, spec.contentBottomMm - 4.0, context.continuedNote,
            TextStyle(sizePt = 8.0, align = TextAlign.Right), spec.contentWidthMm))
        completed += current
        current = mutableListOf()
        y = spec.marginMm
        // Runs after the cursor reset, so the header draws from the top margin of the new page.
        repeatingHeader?.invoke(this)
    }

    fun build(context: TaxInvoiceContext): DocumentModel {
        completed += current
        val total = completed.size
        // Page labels wait until build because the total page count is only known once every page
        // is finished.
        val pages = completed.mapIndexed { index, ops ->
            DocumentPage(
                ops + DrawOp.Text(spec.marginMm, spec.contentBottomMm,
                    context.pageLabel(index + 1, total),
                    TextStyle(sizePt = 7.5, align = TextAlign.Right), spec.contentWidthMm)
            )
        }
        return DocumentModel(spec, pages)
    }

    /**
     * Points to millimetres (0.3528 mm per pt) with 1.35 leading: a 10 pt line advances about 4.76
     * mm.
     */
    private fun lineHeight(style: TextStyle): Double = style.sizePt * 0.3528 * 1.35

    private companion object {
        @Deprecated("Use fits() instead.")
        const val FOOTER_RESERVE_MM = 8.0
    }
}
