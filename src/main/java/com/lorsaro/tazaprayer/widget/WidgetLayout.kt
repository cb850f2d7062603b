package com.lorsaro.tazaprayer.widget

/** Size classes the widget adapts its layout to. */
internal enum class WidgetLayout {
    SLIM_COMPACT,
    SLIM_MEDIUM,
    SLIM_WIDE,
    ROW_COMPACT,
    ROW_WIDE,
    COMPACT_ROW,
    WIDE_ROW,
    COMPACT,
    MEDIUM_WIDE,
    MEDIUM,
    MEDIUM_SPLIT,
    TALL_NARROW,
    TALL,
    LARGE,
    LARGE_LIST,
}
