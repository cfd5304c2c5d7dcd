/*
 * Draws one of several fixed illustrations on a 5:4 canvas. Every shape is placed on a 200 by 160
 * design grid, and the transform stretches that grid to the canvas width and height separately.
 * Local helpers wrap DrawScope calls, so each `when` branch is a flat list of shapes painted in
 * order, with later shapes covering earlier ones. Only the Paired and Unpair branches read the
 * accent colors. Every other branch uses fixed colors.
 */
package com.garnevel.core.setupui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform

/** Full-card illustrative art — first-time setup, stock, kitchen screen, etc. */
@Composable
fun FullSetupIllustration(
    kind: SetupIllustration,
    modifier: Modifier = Modifier,
    currentAccent: Color = Color(0xFF1F5FD1),
    incomingAccent: Color? = null,
) { Canvas(modifier.aspectRatio(1.25f)) {
    // Artwork is laid out on a 200 x 160 grid and scaled to the canvas.
    withTransform({ scale(size.width / 200f, size.height / 160f, Offset.Zero) }) {
    // The x and y values are the top-left corner in grid units, and the same radius is used on
    // both axes of each corner.
    fun roundRect(x:Float,y:Float,w:Float,h:Float,radius:Float,color:Color) =
        drawRoundRect(color, Offset(x,y), Size(w,h), CornerRadius(radius))
    // Round caps reach half the stroke width past each endpoint, so short strokes look slightly
    // longer than their coordinates.
    fun line(x1:Float,y1:Float,x2:Float,y2:Float,color:Color,width:Float) =
        drawLine(color, Offset(x1,y1), Offset(x2,y2), width, StrokeCap.Round)
    // Draws a red circle of radius 16 with a white cross whose arms span 14 units, centered on (x,
    // y). Branches call it last so it sits on top of the artwork.
    fun badge(x:Float,y:Float) {
        drawCircle(Color(0xFFC22B2B), 16f, Offset(x,y))
        line(x-7,y-7,x+7,y+7,Color.White,3.5f); line(x+7,y-7,x-7,y+7,Color.White,3.5f)
    }
    // Joins the points in order and closes back to the first one. An empty list makes first()
    // throw NoSuchElementException.
    fun poly(points: List<Pair<Float, Float>>, color: Color) {
        val p = Path().apply { moveTo(points.first().first, points.first().second); points.drop(1).forEach { lineTo(it.first, it.second) }; close() }
        drawPath(p, color)
    }
    // These shared colors keep the outlines and highlights consistent across branches.
    val ink = Color(0xFF10201C); val paper = Color.White; val cream = Color(0xFFF2A93B)
    when(kind){
        SetupIllustration.LitePhone -> { roundRect(70f,20f,56f,104f,12f,ink); roundRect(75f,28f,46f,86f,6f,Color(0xFFD5F0E9)); roundRect(82f,96f,32f,10f,4f,Color(0xFF00977D)); badge(140f,40f) }
        // The six points trace a hexagon. The three darker lines meet at its center (100, 80) and
        // split it into three faces.
        SetupIllustration.Stock -> { poly(listOf(60f to 60f,100f to 40f,140f to 60f,140f to 104f,100f to 124f,60f to 104f),cream); line(60f,60f,100f,80f,Color(0xFFB4690B),3f); line(100f,80f,140f,60f,Color(0xFFB4690B),3f); line(100f,80f,100f,124f,Color(0xFFB4690B),3f); roundRect(86f,54f,28f,10f,2f,paper); badge(148f,44f) }
        SetupIllustration.Kds -> { roundRect(44f,34f,112f,72f,8f,ink); roundRect(50f,40f,30f,60f,3f,Color(0xFFFDE7C3)); roundRect(85f,40f,30f,60f,3f,Color(0xFFDDF2E4)); roundRect(120f,40f,30f,60f,3f,Color(0xFFFCE4E2)); roundRect(92f,106f,16f,12f,0f,ink); badge(160f,34f) }
        SetupIllustration.Handheld -> { drawCircle(Color(0xFFF2C9A0),18f,Offset(96f,50f)); roundRect(72f,70f,48f,50f,14f,Color(0xFF1F3F75)); roundRect(118f,78f,30f,46f,6f,ink); roundRect(121f,82f,24f,36f,3f,Color(0xFFE2E3F6)); badge(150f,44f) }
        // The last two lines form a tick over the cream circle at (44, 136). The first runs down
        // to (42, 140) and the second rises to (50, 131).
        SetupIllustration.Setup -> { roundRect(34f,28f,132f,88f,12f,ink); roundRect(41f,35f,118f,74f,6f,Color(0xFFE6F4F0)); roundRect(47f,41f,10f,62f,3f,Color(0xFF00977D)); roundRect(62f,41f,56f,62f,4f,paper); roundRect(122f,41f,31f,62f,4f,paper); roundRect(125f,89f,25f,9f,3f,Color(0xFF00977D)); roundRect(128f,94f,52f,52f,10f,paper); roundRect(136f,102f,12f,12f,0f,ink); roundRect(160f,102f,12f,12f,0f,ink); roundRect(136f,126f,12f,12f,0f,ink); roundRect(160f,126f,6f,6f,0f,cream); drawCircle(cream,14f,Offset(44f,136f)); line(38f,136f,42f,140f,paper,3f); line(42f,140f,50f,131f,paper,3f) }
        // Two 80-wide panels span x 20 to 100 and 100 to 180. The incoming panel uses
        // incomingAccent, or grey when it is null, at 55% alpha. The white circle with its red
        // cross covers the seam at x 100.
        SetupIllustration.Paired -> { roundRect(20f,40f,80f,56f,10f,currentAccent); roundRect(100f,40f,80f,56f,10f,(incomingAccent ?: Color(0xFF899A94)).copy(alpha=.55f)); drawCircle(paper,18f,Offset(100f,68f)); line(92f,60f,108f,76f,Color(0xFFC22B2B),4f); line(108f,60f,92f,76f,Color(0xFFC22B2B),4f) }
        // The connector starts at the panel's right edge (23 + 117 = 140) and ends inside the red
        // circle at x 177.
        SetupIllustration.Unpair -> { roundRect(23f,28f,117f,80f,13f,Color(0xFF1A1D22)); roundRect(32f,36f,100f,63f,7f,currentAccent.copy(alpha=.16f)); line(140f,68f,173f,68f,currentAccent,5f); drawCircle(Color(0xFFC22B2B),15f,Offset(177f,68f)); line(170f,61f,184f,75f,paper,4f); line(184f,61f,170f,75f,paper,4f) }
    }
    }
} }
