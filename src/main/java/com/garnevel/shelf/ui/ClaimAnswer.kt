package com.garnevel.shelf.ui

import com.garnevel.shelf.net.CommandAnswer
import com.garnevel.shelf.net.ShelfApi
import com.garnevel.shelf.net.ShelfTask

/** Sends the claim command for the task; returns its answer. */
internal suspend fun claimAnswer(client: ShelfApi, task: ShelfTask, body: String): CommandAnswer =
    client.send("tasks/${task.taskId}/claim", body)
