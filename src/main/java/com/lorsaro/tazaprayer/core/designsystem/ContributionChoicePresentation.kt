/*
 * Immutable display state for one contribution choice: its type, optional recipient, typed amount
 * text, selected preset and any amount error.
 */
package com.lorsaro.tazaprayer.core.designsystem

import com.lorsaro.tazaprayer.core.model.ContributionType
import com.lorsaro.tazaprayer.core.model.RecipientSnapshot

/**
 * Defaults leave test mode off and list exactly one gateway.
 */
data class ContributionChoicePresentation(
    val type: ContributionType,
    val recipient: RecipientSnapshot?,
    val amountText: String,
    val selectedPresetMinor: Long?,
    val amountError: String?,
    val canReview: Boolean,
    val testMode: Boolean = false,
    val gateways: List<String> = listOf("TOYYIBPAY"),
)
