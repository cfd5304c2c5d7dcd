/*
 * Compose building blocks for the sign-up screen header: a row that holds whatever the caller puts
 * in it, a round back button, and a segmented progress bar. stagesOf turns a 1-based current step
 * and a total into the SignUpStage list that StageBar draws. StageBar reports taps as 0-based list
 * indices, so a tap on the stage for step 1 arrives as 0. The back button and the progress bar
 * both take their colours from LocalSignUpKitPalette.
 */
package com.garnevel.core.signupkit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevel.core.signupkit.R

/**
 * 注册页顶部栏的布局骨架，内容交给调用处。
 *
 * 这里不知道任何槽位，只管把这一行开出来。
 *
 * @param verticalAlignment 行内各项的纵向对齐方式。
 * @param horizontalSpacing 项与项之间的间距。
 */
@Composable
fun SignUpTopBar(
    modifier: Modifier = Modifier,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    horizontalSpacing: Dp = 12.dp,
    content: @Composable RowScope.() -> Unit,
) {
  // spacedBy puts the gap only between children, never before the first or after the last, so any
  // outer padding has to come from modifier.
  Row(
      modifier = modifier,
      horizontalArrangement = Arrangement.spacedBy(horizontalSpacing),
      verticalAlignment = verticalAlignment,
      content = content,
  )
}

/**
 * 注册页标准返回按钮：白底圆形、描边、方向箭头。
 *
 * [size] 是按钮的直径而不是图标；[iconSize] 是图标尺寸，[border] 是描边颜色。
 */
@Composable
fun RoundBack(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
    iconSize: Dp = 26.dp,
    size: Dp = 44.dp,
    border: Color = LocalSignUpKitPalette.current.edge,
) {
  val palette = LocalSignUpKitPalette.current
  // Resolved here because stringResource is composable and cannot be called inside the
  // non-composable semantics block below.
  val backLabel = stringResource(R.string.signupkit_back)
  // Order matters: clip comes before background and clickable, so the white fill and the press
  // ripple stay inside the circle, and the border is drawn over the fill.
  Box(
      modifier = modifier
          .size(size)
          .clip(CircleShape)
          .background(Color.White)
          .border(1.dp, border, CircleShape)
          .clickable(onClick = onBack)
          .semantics {
            // The whole circle, not just the icon, is announced as one button with this label,
            // which is why the Icon passes null.
            contentDescription = backLabel
            role = Role.Button
          },
      contentAlignment = Alignment.Center,
  ) {
    Icon(
        imageVector = icon,
        contentDescription = null,   // 上面 semantics 已写入同一段文案
        modifier = Modifier.size(iconSize),
        tint = palette.ink,
    )
  }
}

/** 按“已完成到第几段”展开成各段状态 */
fun stagesOf(current: Int, total: Int, currentFill: Float = 1f): List<SignUpStage> =
    List(total) { i ->
      val n = i + 1
      // Example: current 2, total 3, currentFill 0.5 gives fills 1, 0.5 and 0, and only the first
      // stage can return; current 0 gives all empty, current above total gives all full, total 0
      // gives an empty list.
      SignUpStage(fill = when {
        n < current -> 1f
        n == current -> currentFill
        else -> 0f
      }, canReturn = n < current)
    }

/**
 * 注册流程分段进度条。
 *
 * 可返回的段能被点击，点击时把该段的索引交给 [onStageBack]；默认什么也不做。
 */
@Composable
fun StageBar(
    stages: List<SignUpStage>,
    modifier: Modifier = Modifier,
    height: Dp = 6.dp,
    cornerRadius: Dp = height / 2,
    compactLabels: Boolean = false,
    onStageBack: (Int) -> Unit = {},
) {
  val palette = LocalSignUpKitPalette.current
  Row(
      modifier = modifier,
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalAlignment = Alignment.Top,
  ) {
    // A stage with canReturn false gets a disabled clickable, so onStageBack is never called for
    // it.
    stages.forEachIndexed { i, stage ->
      Column(
          modifier = Modifier.weight(1f).clickable(
              enabled = stage.canReturn,
              onClick = { onStageBack(i) },
          ),
          verticalArrangement = Arrangement.spacedBy(5.dp),
          horizontalAlignment = Alignment.Start,
      ) {
        // 进度条
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .clip(RoundedCornerShape(cornerRadius))
                .drawBehind {
                  // The whole track is painted in the edge colour first, then the filled part is
                  // painted from the left; fill 0.5 on a 100px track covers 50px, and the clip
                  // rounds both layers.
                  drawRect(palette.edge)
                  if (stage.fill > 0f) {
                    drawRect(
                        palette.primary,
                        size = Size(size.width * stage.fill, size.height),
                    )
                  }
                },
        )
        // 阶段名
        stage.label?.let { labelRes ->
          val text = stringResource(labelRes)
          // Any stage with some fill, including a partly filled current one, gets the dark primary
          // label colour.
          val color = if (stage.fill > 0f) palette.primaryDark else palette.muted
          // The compact branch keeps to one line and shrinks from 11sp down to 8sp in 0.5sp steps;
          // the other branch wraps to at most two lines at the stage type size.
          if (compactLabels) {
            // 单行显示，字号在 8sp 到 11sp 之间自动缩放
            BasicText(
                text = text,
                style = LocalTextStyle.current
                    .merge(SignUpType.stage)
                    .copy(color = color),
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(minFontSize = 8.sp, maxFontSize = 11.sp, stepSize = 0.5.sp),
            )
          } else {
            Text(text, color = color, maxLines = 2, style = SignUpType.stage)
          }
        }
      }
    }
  }
}
