/*
 * Room row keyed by identity, so each identity holds one Long timestamp.
 */
package com.lorsaro.tazaprayer.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "delivered")
data class Delivered(@PrimaryKey val identity: String, val at: Long)
