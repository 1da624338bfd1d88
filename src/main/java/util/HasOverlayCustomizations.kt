package util

import flipboard.model.OverlayCustomization

/** Whether [overlayCustomizations] holds at least one overlay with text to show. */
fun hasOverlayCustomizations(overlayCustomizations: List<OverlayCustomization>?): Boolean =
    overlayCustomizations?.any { !it.text.isNullOrBlank() } == true
