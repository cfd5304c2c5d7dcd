package com.garnevel.count.ui.held

/** Where the review-and-post flow currently stands for the count under post. */
enum class PostPhase { Idle, Checking, Review, CheckFailed, Posting, Posted }
