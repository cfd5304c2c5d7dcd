package com.garnevel.core.eula

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.runtime.collectAsState
import com.garnevel.core.designsystem.components.AlertDialog

/**
 * Blocking EULA gate.
 *
 * Calls [onAccepted] with the resolved EULA version, or "" when the
 * backend does no version gating.
 */
@Composable
fun EulaGate(
    server: String,
    audience: EulaAudience,
    language: String,
    acceptedScope: String?,
    fallbackVersion: String?,
    style: EulaGateStyle,
    accept: suspend (version: String, textId: String) -> Unit,
    onAccepted: (version: String) -> Unit,
    // App-owned: classify "agreement is out of date" from a fetch failure.
    isVersionMismatch: (Throwable) -> Boolean = { false },
    // Used only for the exit confirmation; resolved from the Android
    // application label when not supplied.
    appName: String? = null,
    // Closes the whole app. Defaults to finishing the host activity's task.
    onExit: (() -> Unit)? = null,
    // Back within the app (optional). When set, back calls it instead of
    // opening the modal exit prompt.
    onBack: (() -> Unit)? = null,
    // Host-provided back control rendered in the header.
    backButton: (@Composable () -> Unit)? = null,
) {
    val context = LocalContext.current
    // This scope is cancelled when the gate leaves composition, which ends any fetch or accept the
    // model started.
    val scope = rememberCoroutineScope()
    // Rules normalize the language tag.
    val lang = EulaRules.lang(language)
    // The model is rebuilt only when one of these keys changes. New values for fallbackVersion,
    // accept or isVersionMismatch on later recompositions are not picked up, because the model
    // keeps the ones it captured first. The language key is the normalized tag, so raw tags that
    // normalize alike share one model.
    val model =
        remember(server, audience, lang, acceptedScope) {
            EulaGateModel(
                scope = scope,
                source = HttpEulaTextSource(server),
                store = PrefsEulaStore(context),
                lang = lang,
                audience = audience,
                acceptedScope = acceptedScope,
                fallbackVersion = fallbackVersion,
                accept = accept,
                isVersionMismatch = isVersionMismatch,
            )
        }
    EulaGateScreen(
        model = model,
        style = style,
        onAccepted = onAccepted,
        appName = appName ?: appLabel(context),
        onExit = onExit ?: remember(context) { { closeApp(context) } },
        onBack = onBack,
        backButton = backButton,
    )
}

@Composable
fun EulaGateScreen(
    model: EulaGateModel,
    style: EulaGateStyle,
    onAccepted: (version: String) -> Unit,
    appName: String,
    onExit: () -> Unit,
    onBack: (() -> Unit)? = null,
    backButton: (@Composable () -> Unit)? = null,
) {
    val state by model.state.collectAsState()

    // Report acceptance with the document's version ("" when there is none).
    LaunchedEffect(state.accepted) {
        // This runs once each time accepted changes, including on first composition if the state
        // is already accepted. With no document it reports "".
        if (state.accepted) onAccepted(state.document?.version.orEmpty())
    }

    // Back opens the exit prompt, or calls onBack when it is set.
    // Disabled once accepted (navigation is then the host's decision).
    BackHandler(enabled = !state.accepted) {
        // A supplied onBack takes precedence, so the exit prompt is never shown from back in that
        // case.
        if (onBack != null) onBack() else model.requestExit()
    }

    // The dialog is drawn over the screen. It offers only the exit action, so once opened it stays
    // until the app closes.
    if (state.exitRequested) {
        ExitDialog(appName = appName, style = style, onExit = onExit)
    }

    val document = state.document
    Column(modifier = Modifier.fillMaxSize().background(style.background).testTag("eula_gate")) {
        // Header. The band paints behind the status bar so the header reads
        // as one surface; plain skins (band == null) use the page color and
        // draw a hairline under the header instead.
        val header = style.band ?: style.background
        // onBand is used only on a band. Plain headers use the page ink color.
        val headerInk = if (style.band != null) style.onBand else style.ink
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(header)
                    .statusBarsPadding()
                    .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Sits above the title on the header itself.
            backButton?.invoke()
            // A blank title from the document falls back to the bundled title string.
            Text(
                text = document?.title?.takeIf { it.isNotBlank() } ?: stringResource(R.string.eula_title),
                modifier = Modifier.testTag("eula_title"),
                color = headerInk,
                style = style.titleStyle,
            )
            Text(
                text = stringResource(R.string.eula_intro),
                color = if (style.band != null) headerInk.copy(alpha = 0.85f) else style.muted,
                style = style.bodyStyle,
            )
            // The document's updated date drives its on-screen meta, never the version.
            if (document != null && document.updated.isNotBlank()) {
                Text(
                    text = stringResource(R.string.eula_updated, document.updated),
                    color = if (style.band != null) headerInk.copy(alpha = 0.8f) else style.muted,
                    style = style.captionStyle,
                )
            }
        }
        // Hairline only under plain headers.
        if (style.band == null) HorizontalDivider(color = style.line)

        // Body
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The BoxScope is passed down so the loading spinner can be centered inside this box.
            EulaBody(this, state, model, style)
        }

        HorizontalDivider(color = style.line)

        // Footer
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(style.surface)
                    .navigationBarsPadding()
                    .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Accept errors show above the button and leave the document on screen, so the user
            // can agree again.
            if (state.acceptFailed) {
                Banner(text = stringResource(R.string.eula_accept_error), style = style)
            }
            // The agree button is enabled only when the model allows it. Repeat taps while a
            // request is in flight are the model's concern.
            Button(
                onClick = model::agree,
                modifier = Modifier.fillMaxWidth().heightIn(min = style.buttonHeight).testTag("eula_agree"),
                enabled = state.canAgree,
                shape = style.buttonShape,
                colors = ButtonDefaults.buttonColors(containerColor = style.accent, contentColor = style.onAccent),
            ) {
                // The spinner replaces the label while accepting. The minimum height keeps the
                // button from shrinking.
                if (state.accepting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = style.onAccent,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(text = stringResource(R.string.eula_agree), style = style.buttonTextStyle)
                }
            }
            // Persistent explanation of the disabled agree button.
            Text(
                text = stringResource(R.string.eula_must_agree_hint),
                modifier = Modifier.fillMaxWidth().testTag("eula_must_agree_hint"),
                color = style.muted,
                style = style.captionStyle,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun EulaBody(
    scope: BoxScope,
    state: EulaGateState,
    model: EulaGateModel,
    style: EulaGateStyle,
) {
    val document = state.document
    // Branch order matters. A loaded document is shown even if loadFailed is also set, and the
    // spinner appears only when neither applies.
    when {
        // Each section renders through EulaBodyItemContent: a part title alone, otherwise its
        // heading and body.
        document != null ->
            LazyColumn(
                modifier = Modifier.fillMaxSize().testTag("eula_text"),
                contentPadding = PaddingValues(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Lazy keys must be unique. A section with a blank id falls back to its heading,
                // so two such sections need distinct headings.
                val sections = document.sections
                items(
                    count = sections.size,
                    key = EulaBodyKeyLookup({ it.id.ifBlank { it.heading } }, sections),
                    contentType = EulaBodyContentTypeLookup(EulaBodyDefaultContentType, sections),
                    itemContent = EulaBodyItemContent(sections, style).content,
                )
            }
        state.loadFailed ->
            Column(
                modifier = Modifier.fillMaxSize().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Banner(text = stringResource(R.string.eula_load_error), style = style)
                OutlinedButton(
                    onClick = model::reload,
                    modifier = Modifier.heightIn(min = style.buttonHeight).testTag("eula_retry"),
                    shape = style.buttonShape,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = style.accent),
                    border = BorderStroke(1.5.dp, style.accent),
                ) {
                    Text(text = stringResource(R.string.eula_retry), style = style.buttonTextStyle)
                }
            }
        else ->
            CircularProgressIndicator(
                modifier = with(scope) { Modifier.align(Alignment.Center) },
                color = style.accent,
            )
    }
}

/**
 * Body-only render of the EULA for read surfaces: no header, no consent
 * footer, no accept/decline. Reports the fetched document's version via
 * [version].
 */
@Composable
fun EulaText(
    server: String,
    audience: EulaAudience,
    language: String,
    style: EulaGateStyle,
    modifier: Modifier = Modifier,
    // Receives the fetched document's version.
    version: (String) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The same normalization as the gate, so both models are keyed on identical language tags.
    val lang = EulaRules.lang(language)
    // Dedicated model, separate from the gate's.
    val model =
        remember(server, audience, lang) {
            // A read-only model: it has no accepted scope and no fallback, and its accept does
            // nothing because this surface never shows the agree button.
            EulaGateModel(
                scope = scope,
                source = HttpEulaTextSource(server),
                store = PrefsEulaStore(context),
                lang = lang,
                audience = audience,
                acceptedScope = null,
                fallbackVersion = null,
                accept = { _, _ -> },
            )
        }
    val state by model.state.collectAsState()
    // Report the document's version once it is known and not blank.
    LaunchedEffect(state.document?.version) {
        // A blank version is never reported. The same version is reported only once because it is
        // the effect key.
        state.document?.version?.takeIf { it.isNotBlank() }?.let(version)
    }
    Box(modifier = modifier.background(style.background)) {
        EulaBody(this, state, model, style)
    }
}

@Composable
private fun ExitDialog(
    appName: String,
    style: EulaGateStyle,
    onExit: () -> Unit,
) {
    // The exit prompt cannot be dismissed: back and outside taps do nothing.
    AlertDialog(
        onDismissRequest = { /* ignore: an exit prompt cannot be dismissed away */ },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        containerColor = style.surface,
        text = { Text(stringResource(R.string.eula_exit_message, appName), color = style.ink, style = style.bodyStyle) },
        confirmButton = {
            TextButton(
                onClick = onExit,
                modifier = Modifier.testTag("eula_exit_ok"),
                colors = ButtonDefaults.textButtonColors(contentColor = style.accent),
            ) {
                Text(text = stringResource(R.string.eula_exit_ok), style = style.buttonTextStyle)
            }
        },
        modifier = Modifier.testTag("eula_exit_dialog"),
    )
}

/** Application label, with a fallback when it is missing or blank. */
private fun appLabel(context: Context): String =
    runCatching { context.applicationInfo.loadLabel(context.packageManager).toString() }.getOrNull()
        ?.takeIf { it.isNotBlank() }
        ?: "Demo App"

private fun closeApp(context: Context) {
    var ctx: Context = context
    // This unwraps the wrapper chain until it finds an Activity. If there is none, the call does
    // nothing and the app stays open.
    while (ctx is ContextWrapper && ctx !is Activity) ctx = ctx.baseContext
    (ctx as? Activity)?.finishAffinity()
}

@Composable
private fun Banner(
    text: String,
    style: EulaGateStyle,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("eula_error"),
        shape = style.cardShape,
        color = style.errorBackground,
        contentColor = style.error,
    ) {
        Text(text = text, modifier = Modifier.padding(12.dp), style = style.bodyStyle)
    }
}

/** Normalizes line endings and renders `- ` list items as `•` bullets. */
internal fun bodyText(body: String): String =
    body
        .replace("\r\n", "\n")
        .lines()
        .joinToString("\n") { line ->
            if (line.startsWith("- ")) "•" + " " + line.removePrefix("- ") else line
        }
