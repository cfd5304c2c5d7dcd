/*
 * Defines three pack shapes, visible only inside this module.
 */
package com.garnevel.shelf.ui

internal enum class PackShape { Can, Bottle, Box }
