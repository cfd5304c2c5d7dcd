package com.garnevel.core.liteui.photo

/**
 * The steps of the photo editor flow.
 */
enum class PhotoEditorStep { Fit, Clean, AiTidy }
