package com.cynenix.configuration.model

/**
 * The agency's colours, as "#RRGGBB" strings from its settings.
 */
class Colors(val primary: String, val black: String, val confirmation: String, val midGray: String)

class Style(val colors: Colors)
