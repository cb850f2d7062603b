/*
 * An exception whose message is a service error code, which PaymentRecoveryErrors checks against
 * its terminal codes.
 */
package com.lorsaro.tazaprayer.platform.payment

class PaymentServiceException(message: String) : Exception(message)
