package com.garnevel.core.liteui.photo

/**
 * Everything the editor screen shows.
 */
data class PhotoEditorUiState(
    val step: PhotoEditorStep = PhotoEditorStep.Fit,
    val aspect: PhotoAspect = PhotoAspect.Square,
    val transform: PhotoTransform = PhotoTransform(),
    val background: PhotoBackground = PhotoBackground.Keep,
    val rubOutActive: Boolean = false,
    val rubOutStrokes: List<RubOutStroke> = emptyList(),
    val cutoutModelStatus: CutoutModelStatus = CutoutModelStatus.Ready,
    val segmenting: Boolean = false,
    val segmentationUnavailable: Boolean = false,
    val photoAiEnabled: Boolean = false,
    val aiState: PhotoAiUiState = PhotoAiUiState.Idle,
    /** Divider position of the compare view, as a fraction. */
    val compareFraction: Float = 0.5f,
    val exporting: Boolean = false,
)
