package com.garnevel.core.litemenu

/**
 * Why a dish could not be saved.
 */
enum class DishSaveError {
    Offline,
    Failed,
    NotSetUp,
}
