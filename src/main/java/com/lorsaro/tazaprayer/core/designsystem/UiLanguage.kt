/*
 * Lists the two interface languages the UI supports.
 */
package com.lorsaro.tazaprayer.core.designsystem

 enum class UiLanguage {
    BM, EN
}
