/*
 * Distinguishes two contribution kinds: operational donation and developer hibah.
 */
package com.lorsaro.tazaprayer.core.model

enum class ContributionType {
    OPERATIONAL_DONATION,
    DEVELOPER_HIBAH,
}
