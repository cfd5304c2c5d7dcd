package com.garnevel.shelf.domain

import com.garnevel.shelf.net.ShelfTask
import com.garnevel.shelf.net.TaskState
import java.math.BigDecimal

/** Задача вместе с её состоянием и количествами для показа на экране. */
data class TaskView(
    val task: ShelfTask,
    val state: TaskState,
    val picked: BigDecimal,
    val placed: BigDecimal,
    val pendingSync: Boolean,
    val countSaved: Boolean,
    val mine: Boolean,
    val heldByOther: Boolean,
)
