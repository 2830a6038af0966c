package app.ui

/** Where a transit leg's row stands: boarding, riding, getting off. */
enum class LegPosition { START, MIDDLE, END }
