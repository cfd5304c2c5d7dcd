/*
 * Composables that apply an in-app language to a Compose tree. LocalizedApp reads the
 * activity-result and back-dispatcher owners from the outer composition, then provides a
 * language-wrapped context, its configuration and those same owners to content. Both public
 * composables call RebuildIfBaseLanguageDiffers, which recreates the hosting Activity when the
 * base context's first locale differs from the requested tag. LocalizedActivityLanguage also
 * recreates when the language differs from the one the Activity was created with.
 */
package com.garnevel.core.i18n

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

/**
 * Provides a Context, Configuration, ActivityResultRegistryOwner and
 * OnBackPressedDispatcherOwner whose resources resolve against [language].
 * The Activity is recreated when the base context's locale doesn't match [language].
 */
@Composable
fun LocalizedApp(
    language: AppLanguage,
    content: @Composable () -> Unit,
) {
    val baseContext = LocalContext.current
    // Both owners are read before LocalContext is replaced and provided again below, so content
    // sees the same owners; checkNotNull throws IllegalStateException with the message when one is
    // absent.
    val registryOwner = checkNotNull(LocalActivityResultRegistryOwner.current) {
        "No ActivityResultRegistryOwner available before the locale context swap"
    }
    val dispatcherOwner = checkNotNull(LocalOnBackPressedDispatcherOwner.current) {
        "No OnBackPressedDispatcherOwner available before the locale context swap"
    }
    RebuildIfBaseLanguageDiffers(language = language, context = baseContext)
    // The wrapper is rebuilt only when the language or the base context changes.
    val localizedContext = remember(language, baseContext) {
        LanguageController.wrapIn(baseContext, language)
    }
    val localizedConfig = remember(language) {
        Configuration(localizedContext.resources.configuration)
    }

    CompositionLocalProvider(
        LocalContext provides localizedContext,
        LocalConfiguration provides localizedConfig,
        LocalActivityResultRegistryOwner provides registryOwner,
        LocalOnBackPressedDispatcherOwner provides dispatcherOwner,
    ) {
        content()
    }
}

/**
 * Recreates the Activity when [language] differs from [createdLanguage], the
 * language the Activity was created with, or when the base context's locale
 * doesn't match [language].
 */
@Composable
fun LocalizedActivityLanguage(
    language: AppLanguage,
    createdLanguage: AppLanguage,
) {
    val context = LocalContext.current
    val activity = findActivity(context)

    // Keyed on language, so it reruns on each change; a null activity means nothing is recreated.
    LaunchedEffect(language) {
        if (language != createdLanguage) {
            activity?.recreate()
        }
    }

    RebuildIfBaseLanguageDiffers(language = language, context = context)
}

@Composable
private fun RebuildIfBaseLanguageDiffers(
    language: AppLanguage,
    context: android.content.Context,
) {
    // Plain remember, not saved, so after recreation this holds the language of the new first
    // composition.
    val initialLanguage = remember { language }
    // Saved across recreation; it records which tag already triggered a recreate and so blocks a
    // recreate loop.
    var rebuiltFor by rememberSaveable { mutableStateOf("") }

    LaunchedEffect(language) {
        // Example: language de, initialLanguage de, base locale en and no earlier rebuild for de,
        // so needsRebuild is true; if the base is still en after recreation, rebuiltFor is de and
        // nothing happens.
        val baseLanguageTag = context.resources.configuration.locales[0]?.language
        // Recreate at most once per language tag, tracked across recreation.
        val needsRebuild = language == initialLanguage &&
            baseLanguageTag != language.tag &&
            rebuiltFor != language.tag
        if (needsRebuild) {
            // Set before recreate so the saved state carries the tag into the new Activity.
            rebuiltFor = language.tag
            findActivity(context)?.recreate()
        }
    }
}

private fun findActivity(context: android.content.Context): Activity? {
    var current = context
    // Unwraps wrappers (such as a locale wrapper around the Activity) until an Activity is found,
    // or returns null once a non-wrapper context is reached.
    while (current is android.content.ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
