/*
 * Thrown by SupportApi when its origin property is unset.
 */
package com.lorsaro.tazaprayer.platform.support

class SupportNotConfiguredException : Exception("Support endpoint is not configured for this build")
