package com.garnevel.core.litechoices

/** What can be wrong with a group. */
enum class GroupProblem { NameMissing, NoOptions, DuplicateOption, NameTaken, RangeWrong }
