/*
 * Builds the app's Material 3 theme and wraps the given content in MaterialTheme. It picks a dark
 * or light color scheme from the TazaTokens palette, derives the listed text styles from one
 * sans-serif body style, and sets two corner shapes. Callers can force a mode through dark; by
 * default the mode follows the system setting.
 */
package com.lorsaro.tazaprayer.core.designsystem

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TazaTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
  // Dark mode swaps the roles of Navy and Pearl: Navy becomes the background and on-primary color
  // with Pearl as text, while light mode uses Navy as primary and text on a Pearl background.
  val colors = if (dark) {
    darkColorScheme(
      primary = TazaTokens.Lavender, onPrimary = TazaTokens.Navy,
      secondaryContainer = TazaTokens.PaleLavender, onSecondaryContainer = TazaTokens.Navy,
      background = TazaTokens.Navy, onBackground = TazaTokens.Pearl,
      surface = TazaTokens.NightSurface, onSurface = TazaTokens.Pearl,
      surfaceVariant = TazaTokens.NightSurface, onSurfaceVariant = TazaTokens.NightMuted,
      error = Color(0xFFFFB4AB), outline = TazaTokens.Outline,
    )
  } else {
    lightColorScheme(
      primary = TazaTokens.Navy, onPrimary = TazaTokens.Pearl,
      secondaryContainer = TazaTokens.PaleLavender, onSecondaryContainer = TazaTokens.Navy,
      background = TazaTokens.Pearl, onBackground = TazaTokens.Navy,
      surface = Color.White, onSurface = TazaTokens.Navy,
      surfaceVariant = TazaTokens.PaleLavender, onSurfaceVariant = TazaTokens.InkMuted,
      error = Color(0xFF9B2634), outline = TazaTokens.Outline,
    )
  }
  
 // Every typography role set below either is or copies this style, so changing its font family
 // changes all five.
 val body = TextStyle(fontFamily = FontFamily.SansSerif,fontSize=16.sp,lineHeight=24.sp)
 val shapes= Shapes(medium=RoundedCornerShape(12.dp),large=RoundedCornerShape(16.dp))
 // Only these five roles are set, and any other Typography role keeps its Material default.
 val typography= Typography(
   bodyLarge=body,
   bodyMedium=body,
   titleLarge=body.copy(fontSize=22.sp,lineHeight=28.sp,fontWeight=FontWeight.SemiBold),
   headlineMedium=body.copy(fontSize=28.sp,lineHeight=36.sp,fontWeight=FontWeight.SemiBold),
   labelLarge=body.copy(fontWeight=FontWeight.SemiBold)
   )
  
  MaterialTheme(colorScheme=colors, typography=typography, shapes=shapes, content=content)
}
