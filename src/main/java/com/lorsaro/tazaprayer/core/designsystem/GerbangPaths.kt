/*
 * Each path is closed with Z and drawn in one shared coordinate frame.
 */
package com.lorsaro.tazaprayer.core.designsystem

// SVG path data for the Gerbang emblem shapes.
object GerbangPaths {
    /**
     * LEFT and RIGHT mirror each other about x = 54, both starting at (54,22) and closing at
     * (54,35).
     */
    const val LEFT = "M54 22 C53 36 32 37 28 53 C24 65 30 71 36 76 C43 83 38 87 33 89 C45 87 51 83 47 76 C42 69 33 68 33 60 C32 49 52 48 54 35 Z"

    const val RIGHT = "M54 22 C55 36 76 37 80 53 C84 65 78 71 72 76 C65 83 70 87 75 89 C63 87 57 83 61 76 C66 69 75 68 75 60 C76 49 56 48 54 35 Z"

    /**
     * Four-pointed shape symmetric about (54,58), with tips 8 units out on each axis.
     */
    const val LIGHT = "M54 48 C54.8 55 56 57 62 58 C56 59 54.8 61 54 68 C53.2 61 52 59 46 58 C52 57 53.2 55 54 48 Z"

    /**
     * FOLDLEFT and FOLDRIGHT also mirror each other about x = 54.
     */
    const val FOLDLEFT = "M33 53 C27 67 41 66 47 76 C50 81 46 85 42 86 C49 76 31 74 29 65 C28 61 30 56 33 53 Z"

    const val FOLDRIGHT = "M75 53 C81 67 67 66 61 76 C58 81 62 85 66 86 C59 76 77 74 79 65 C80 61 78 56 75 53 Z"
}
