/*
 * Book requires a provider, slot, name and phone; WalkIn needs only a service.
 */
package com.garnevel.service.lite.ui.book

enum class FormMode { WalkIn, Book }
