package com.garnevel.core.liteui.photo

/**
 * 배경 제거 ML 모델 상태.
 */
sealed interface CutoutModelStatus {
    /** 온디바이스 모델 사용 가능. */
    data object Ready : CutoutModelStatus
    /** 다운로드 진행 중 — progressPercent = null 이면 진행률 비가용. */
    data class Downloading(val progressPercent: Int? = null) : CutoutModelStatus
    /** 모델 사용 불가. */
    data object Unavailable : CutoutModelStatus
}
