package com.lorsaro.tazaprayer.core.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics

/**
 * Placeholder for the pattern behind pages and the tab bar: a faint plain fill, stronger when
 * emphasized. The destination is accepted as the callers pass it; the plain fill is the same for each.
 */
@Composable
fun IslamicPattern(modifier: Modifier, destination: String = LocalDestination.current, emphasized: Boolean = false) {
    val ink = MaterialTheme.colorScheme.primary.copy(alpha = if (emphasized) 0.10f else 0.05f)
    Canvas(modifier.clearAndSetSemantics { }) { drawRect(ink) }
}
