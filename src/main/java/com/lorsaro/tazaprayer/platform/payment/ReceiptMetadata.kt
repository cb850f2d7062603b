/*
 * Plain value record of an issued receipt, with its delivery state and download path kept as
 * untyped strings.
 */
package com.lorsaro.tazaprayer.platform.payment

import com.lorsaro.tazaprayer.core.model.ContributionType

import java.time.Instant

data class ReceiptMetadata(
    val receiptNumber: String,
    val purpose: ContributionType,
    val generatedAt: Instant,
    val documentVersion: String,
    val documentHash: String,
    val emailDeliveryState: String,
    val downloadPath: String,
)
