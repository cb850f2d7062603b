/*
 * An exception with a fixed message saying this build has no payment endpoint configured.
 */
package com.lorsaro.tazaprayer.platform.payment

class PaymentNotConfiguredException : Exception("Payment endpoint is not configured for this build")
