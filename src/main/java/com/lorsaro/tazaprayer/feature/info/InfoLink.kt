/*
 * A fixed set of information pages, each with an id and a site path, opened through InfoLinks.
 */
package com.lorsaro.tazaprayer.feature.info

enum class InfoLink(
    val id: String,
    val path: String,
) {
    ABOUT("about", "/products/taza-prayer/"),
    PRIVACY("privacy", "/legal/taza-prayer/privacy/"),
    TERMS("terms", "/legal/taza-prayer/terms/"),
    SECURITY_DATA("security_data", "/legal/taza-prayer/security-data/"),
    PAYMENTS("payments", "/legal/taza-prayer/payments/"),
    HIBAH("hibah", "/legal/taza-prayer/hibah/"),
    LICENCES("licences", "/legal/taza-prayer/licences/"),
    SUPPORT("support", "/support/taza-prayer/"),
    COMPANY("company", "/about/"),
    WEBSITE("website", "/"),
    ;

    /**
     * Built on each read from one HTTPS host plus the path, so every entry passes the HTTPS check
     * in openInBrowser.
     */
    val url: String
        get() = "https://company.example$path"
}
