/*
 * Error kinds reported through DigitusCallback.onDigitusError, alongside the exception.
 */
package com.afollestad.digitus;

public enum DigitusErrorType {
    REGISTRATION_NEEDED,
    PERMISSION_DENIED,
    FINGERPRINT_NOT_RECOGNIZED,
    FINGERPRINTS_UNSUPPORTED,
    HELP_ERROR,
    UNRECOVERABLE_ERROR
}
