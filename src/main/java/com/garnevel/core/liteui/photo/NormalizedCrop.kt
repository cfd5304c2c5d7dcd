package com.garnevel.core.liteui.photo

/**
 * 정규화 크롭 사각형 — 0~1 좌표, 좌상단(x,y)+폭/높이(w,h) 형식.
 */
data class NormalizedCrop(val x: Float, val y: Float, val w: Float, val h: Float)
