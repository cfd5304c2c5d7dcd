package com.garnevel.shelf.queue

// What kind of thing a queued action does.
enum class ActionKind {
    Pick,
    Place,
    Count,
    Report,
    Inspect
}
