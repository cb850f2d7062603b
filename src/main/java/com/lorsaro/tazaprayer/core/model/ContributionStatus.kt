/*
 * Lists the states a contribution can be in, from PENDING through REFUNDED.
 */
package com.lorsaro.tazaprayer.core.model

enum class ContributionStatus {
    PENDING,
    SUCCESS,
    FAILED,
    CANCELLED,
    REFUNDED,
}
