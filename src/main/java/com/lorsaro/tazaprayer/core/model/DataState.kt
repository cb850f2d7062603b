/*
 * Tags a value with its load state; since T is out, the Nothing-typed cases without a value fit
 * any DataState<T>.
 */
package com.lorsaro.tazaprayer.core.model

sealed interface DataState<out T> {
    data object Loading : DataState<Nothing>
    data class Ready<T>(val value: T) : DataState<T>
    data class Stale<T>(val lastKnown: T, val reason: String) : DataState<T>
    data class Unavailable(val reason: String) : DataState<Nothing>
    data class PermissionDenied(val capability: String) : DataState<Nothing>
}
