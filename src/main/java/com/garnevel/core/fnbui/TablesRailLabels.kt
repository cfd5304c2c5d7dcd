package com.garnevel.core.fnbui

/**
 * Every user-visible string on the [TablesRail] tab. Supplied by the screen
 * layer; the rail holds no text of its own. Parameterised entries carry their
 * counts/names so formatting stays with the caller, not this module.
 *
 * @property heading The rail title.
 * @property walkIn Walk-in button label.
 * @property sync The group-join affordance.
 * @property empty Shown on a tab with no tables.
 * @property covers `{n} Covers` — the per-tile occupancy line.
 * @property seats `{n} Seats` — the per-tile capacity fallback.
 * @property joinedGroup `Joined with {names}` — the tile group banner.
 * @property sentToKitchen The Sent-to-Kitchen ticket marker.
 * @property seated The seated ticket marker.
 * @property tile Strings for the embedded [TableTile].
 * @property filter Every [RailFilter] tab's display name.
 * @property inUse In-use text built from two counts.
 */
data class TablesRailLabels(
    val heading: String,
    val walkIn: String,
    val sync: String,
    val empty: String,
    val covers: (n: Int) -> String,
    val seats: (n: Int) -> String,
    val joinedGroup: (names: String) -> String,
    val sentToKitchen: String,
    val seated: String,
    val tile: TableTileLabels,
    val filter: (RailFilter) -> String,
    val inUse: (Int, Int) -> String,
)
