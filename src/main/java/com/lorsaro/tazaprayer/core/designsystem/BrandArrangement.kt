/*
 * Names the two ways the brand can be arranged: horizontal or vertical.
 */
package com.lorsaro.tazaprayer.core.designsystem

enum class BrandArrangement { Horizontal, Vertical }
