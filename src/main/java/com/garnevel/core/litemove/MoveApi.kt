package com.garnevel.core.litemove

/// Create a move code for the given owner PIN.
interface MoveApi {
    suspend fun createCode(ownerPin: String): MoveCode
}
