/*
 * Categories a scanned code can resolve to; ScanResult carries one.
 */
package com.garnevel.shelf.net

enum class ScanKind { Location, Source, Product, Unknown }
