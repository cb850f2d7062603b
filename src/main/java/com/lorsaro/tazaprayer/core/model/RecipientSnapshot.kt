/*
 * Holds a recipient's id and name; entity is nullable.
 */
package com.lorsaro.tazaprayer.core.model

data class RecipientSnapshot(
    val id: String,
    val name: String,
    val entity: String?,
)
