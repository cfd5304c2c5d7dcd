/*
 * Turns the installed package's version name and code into display strings and shows them in two
 * Compose elements. readVersion reads both values from the package manager, the pure formatters
 * shape them, and the remember wrappers cache the result per Context so the lookup is not repeated
 * on recomposition. AppVersionLine shows the detail form with the build number, while
 * AppVersionBadge shows only the label and draws nothing when that label is empty.
 */
package com.garnevel.core.designsystem.components

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.designsystem.theme.GarneVelTheme

/**
 * "v1.0.0" from [versionName], or "" when the name is unavailable/blank.
 * Never embeds the build number.
 */
fun formatAppVersionLabel(versionName: String?): String {
    // Null and whitespace-only names both become an empty string here, e.g. "  " becomes "", so
    // either case takes the early return.
    val name = versionName?.trim().orEmpty()
    if (name.isEmpty()) return ""
    // An existing leading lowercase v is kept, so "v2.1" is not doubled to "vv2.1", while "2.1"
    // becomes "v2.1".
    return if (name.startsWith("v")) name else "v$name"
}

/** "v1.0.0 (7)", or "build 7" when the version name is unavailable/blank. */
fun formatAppVersionDetail(versionName: String?, versionCode: Long): String {
    val label = formatAppVersionLabel(versionName)
    // Example: name "1.0.0" with code 7 gives "v1.0.0 (7)", and a null name with code 7 gives
    // "build 7".
    return if (label.isEmpty()) "build $versionCode" else "$label ($versionCode)"
}

private fun readVersion(context: Context): Pair<String?, Long> {
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    // versionName may be null, which both formatters handle; versionCode is widened to Long to
    // match formatAppVersionDetail.
    return info.versionName to info.versionCode.toLong()
}

/** "v1.0.0" (or "" if versionName is unavailable). */
@Composable
fun rememberAppVersionLabel(): String {
    val context = LocalContext.current
    return remember(context) { formatAppVersionLabel(readVersion(context).first) }
}

/** "v1.0.0 (7)", or "build 7" if versionName is unavailable. */
@Composable
fun rememberAppVersionDetail(): String {
    val context = LocalContext.current
    return remember(context) {
        val (name, code) = readVersion(context)
        formatAppVersionDetail(name, code)
    }
}

/** A quiet, small-label line showing the installed version and build number. */
@Composable
fun AppVersionLine(modifier: Modifier = Modifier) {
    Text(
        rememberAppVersionDetail(),
        modifier = modifier,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        letterSpacing = 0.3.sp,
    )
}

/**
 * Compact version chip. Renders nothing when [rememberAppVersionLabel] is
 * unavailable.
 */
@Composable
fun AppVersionBadge(modifier: Modifier = Modifier) {
    val label = rememberAppVersionLabel()
    // Returning before the Surface means no empty tinted chip is drawn.
    if (label.isEmpty()) return
    // A 50 percent corner radius makes the surface a pill, filled with the primary color at 12%
    // alpha behind primary-colored text.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary,
            letterSpacing = 0.3.sp,
        )
    }
}

@Preview
@Composable
private fun AppVersionPreview() {
    GarneVelTheme {
        Column {
            AppVersionBadge()
            AppVersionLine()
        }
    }
}
