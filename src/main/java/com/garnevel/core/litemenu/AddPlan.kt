package com.garnevel.core.litemenu

/**
 * The decision the add-dishes screen acts on: which of the ticked rows can be saved straight
 * away, and which fail validation and need fixing (typically a price) first.
 */
data class AddPlan(val toAdd: List<ReadRow>, val needPrice: List<ReadRow>) {

    companion object {
        fun of(rows: List<ReadRow>): AddPlan {
            // Unticked rows and rows with a blank name are dropped, so they appear in neither
            // list.
            val ticked = rows.filter { it.include && it.name.isNotBlank() }
            // Any non-null validation result sends the row to needPrice; partition keeps the
            // original row order in both lists.
            val (toAdd, needPrice) = ticked.partition { DishForm.validate(it.name, it.price) == null }
            return AddPlan(toAdd, needPrice)
        }

        /**
         * Seeds the editable rows from the dishes that were read, keyed from [startKey] upwards.
         */
        fun rowsOf(dishes: List<ReadDish>, startKey: Int = 0): List<ReadRow> =
            dishes.mapIndexed { i, dish ->
                ReadRow(
                    key = startKey + i,
                    name = dish.name,
                    price = DishForm.priceText(dish.price),
                    category = dish.category,
                    check = dish.check,
                )
            }
    }
}
