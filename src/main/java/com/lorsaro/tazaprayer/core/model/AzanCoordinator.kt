/*
 * Contract with two suspending operations: reconcile azan state, and stop the current occurrence.
 */
package com.lorsaro.tazaprayer.core.model

interface AzanCoordinator {
    suspend fun reconcile()
    suspend fun stopCurrentOccurrence()
}
