package com.garnevel.core.litemenu

/** Case-insensitive alphabetical order. */
val DishEditorViewModel.onAppearComparator: Comparator<String>
    get() = Comparator { a, b -> a.lowercase().compareTo(b.lowercase()) }
