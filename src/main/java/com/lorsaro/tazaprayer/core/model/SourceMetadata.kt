/*
 * Records a data source's id, attribution, reference URL and version as strings.
 */
package com.lorsaro.tazaprayer.core.model

data class SourceMetadata(
    val id: String,
    val attribution: String,
    val referenceUrl: String,
    val version: String,
)
