/*
 * Draws a bottom navigation bar of five fixed tabs over a decorative pattern and reports taps
 * through onSelect with the tab's string key. Selection is not stored here: the caller passes
 * selectedId, so the highlight only moves when the caller feeds the key from onSelect back in.
 * Each label comes from language.copy, given a Malay and an English string. The "more" tab is
 * drawn as a raised circular button and the other tabs as icon chips.
 */
package com.lorsaro.tazaprayer.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun TazaNavigation(selectedId: String, language: UiLanguage, onSelect: (String) -> Unit) {
    // Each key is used three ways: as the suffix of the test tag, as the glyph name given to
    // TazaGlyph, and as the value passed to onSelect. The list order is the left-to-right tab
    // order.
    val tabs = listOf(
        "today" to language.copy("Hari Ini", "Today"),
        "timetable" to language.copy("Jadual", "Schedule"),
        "more" to language.copy("Lagi", "More"),
        "support" to language.copy("Sokongan", "Support"),
        "settings" to language.copy("Tetapan", "Settings")
    )
    // Taller bar and two-line labels when the user has a large font scale
    val largeFont = LocalDensity.current.fontScale >= 1.5f
    Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 8.dp) {
        // With large fonts the bar is 100.dp tall instead of 86.dp, which leaves room for two-line
        // labels.
        Box(Modifier.fillMaxWidth().height(if (largeFont) 100.dp else 86.dp)) {
            // The pattern is drawn first, so the Row below paints on top of it.
            IslamicPattern(Modifier.matchParentSize(), emphasized = true)
        // Every column has weight 1f, so the five tabs split the width equally and
        // Arrangement.Start has no visible effect.
        Row(Modifier.fillMaxSize().padding(horizontal = 2.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            tabs.forEach { (key, label) ->
                val selected = key == selectedId
                // Each tap calls onSelect, even on a tab that is already selected. Bottom
                // arrangement keeps the icon and label pinned 7.dp above the bar's bottom edge.
                Column(
                    Modifier.weight(1f).fillMaxHeight().testTag("nav_$key")
                        .selectable(selected = selected, role = Role.Tab) { onSelect(key) }
                        .padding(start = 1.dp, end = 1.dp, bottom = 7.dp),
                    verticalArrangement = Arrangement.Bottom,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    if (key == "more") {
                        // The -4.dp offset lifts the circle slightly above the icons of the other
                        // tabs.
                        Surface(
                            modifier = Modifier.offset(y = (-4).dp).size(if (largeFont) 62.dp else 58.dp),
                            shape = CircleShape,
                            color = TazaTokens.Pearl,
                            shadowElevation = 10.dp
                        ) {
                            // The 5.dp padding leaves a Pearl ring around the inner circle. The
                            // selected state swaps the fill and glyph colours (Lavender with
                            // Navy).
                            Box(
                                Modifier.padding(5.dp).background(
                                    if (selected) TazaTokens.Lavender else TazaTokens.Navy,
                                    CircleShape
                                ),
                                contentAlignment = Alignment.Center
                            ) {
                                TazaGlyph(
                                    "more",
                                    Modifier.size(29.dp),
                                    if (selected) TazaTokens.Navy else TazaTokens.Pearl
                                )
                            }
                        }
                    } else {
                        Box(
                            Modifier.background(
                                if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent,
                                RoundedCornerShape(12.dp)
                            ).padding(horizontal = 12.dp, vertical = 4.dp)
                        ) {
                            // The glyph is looked up by the tab key, so a new key needs a matching
                            // glyph.
                            TazaGlyph(
                                key,
                                tint = if (selected) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onSurface
                            )
                        }
                    }
                    // One line normally, two lines at large font scale.
                    Text(label, textAlign = TextAlign.Center, maxLines = if (largeFont) 2 else 1, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}
}
