/*
 * Names the stages of the inspect flow; InspectState starts at Fixtures by default.
 */
package com.garnevel.shelf.ui

enum class InspectStep { Fixtures, Shelf, Basket, Done }
