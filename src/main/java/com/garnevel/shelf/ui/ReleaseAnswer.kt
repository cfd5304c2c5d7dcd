package com.garnevel.shelf.ui

import com.garnevel.shelf.net.CommandAnswer
import com.garnevel.shelf.net.ShelfApi
import com.garnevel.shelf.net.ShelfTask
import com.garnevel.shelf.net.commandBody

/** Sends the release command for the task; returns its answer. */
internal suspend fun releaseAnswer(client: ShelfApi, task: ShelfTask, model: ShelfViewModel, me: Me): CommandAnswer =
    client.send("tasks/${task.taskId}/release", commandBody(model.stamp(model.newKey(), task.version, me)))
