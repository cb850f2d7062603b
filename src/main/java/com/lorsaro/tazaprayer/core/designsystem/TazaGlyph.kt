package com.lorsaro.tazaprayer.core.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

private val TAB_NAMES = setOf("today", "timetable", "more", "support", "settings")

/**
 * Placeholder tab icon: one solid disc in the given tint for each tab name (the tab's label names
 * it); an unknown name draws nothing.
 */
@Composable
fun TazaGlyph(name: String, modifier: Modifier = Modifier.size(24.dp), tint: Color) {
    Canvas(modifier.clearAndSetSemantics { }) {
        if (name in TAB_NAMES) drawCircle(tint, size.minDimension / 3f)
    }
}
