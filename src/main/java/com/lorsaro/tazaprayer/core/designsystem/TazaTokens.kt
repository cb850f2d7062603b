/*
 * Defines the shared color palette and dimension constants for the UI; TazaTheme maps the colors
 * into its light and dark schemes.
 */
package com.lorsaro.tazaprayer.core.designsystem

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object TazaTokens {
  val Navy = Color(0xFF111A32); val Pearl = Color(0xFFF4F3F8); val Lavender = Color(0xFFA99EFF); val PaleLavender = Color(0xFFEAE7F7); val Champagne = Color(0xFFD8C7A5)
  val InkMuted = Color(0xFF535B70); val NightSurface = Color(0xFF1D2843); val NightMuted = Color(0xFFC3C6D4); val Outline = Color(0xFF747B90)
  val Touch = 48.dp; val Gutter = 16.dp; val CardRadius = 14.dp; val IconStroke = 1.7.dp; val HeroMinHeight = 164.dp
}
