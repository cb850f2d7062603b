package com.lorsaro.tazaprayer.widget

/**
 * Intent extras passed when a widget tap opens the app:
 *
 * - [WIDGET_TAB_EXTRA] — the tab to select.
 * - [WIDGET_PAGE_EXTRA] — an optional page to open.
 */
internal const val WIDGET_TAB_EXTRA: String = "widget_tab"
/**
 * Optional. When it is absent, the tap only selects the tab.
 */
internal const val WIDGET_PAGE_EXTRA: String = "widget_page"
