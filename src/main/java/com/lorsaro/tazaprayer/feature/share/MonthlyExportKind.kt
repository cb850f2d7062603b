/*
 * The file extension and MIME type for each monthly export format.
 */
package com.lorsaro.tazaprayer.feature.share

enum class MonthlyExportKind(
    val extension: String,
    val mimeType: String,
) {
    IMAGE("png", "image/png"),
    PDF("pdf", "application/pdf"),
    ;
}
