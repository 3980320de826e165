package com.afollestad.digitus;

/** Callback executed for various Digitus stages. */
public interface DigitusCallback {

    /** Executed when Digitus is ready, prompts the user to scan their fingerprint on the callback. */
    void onDigitusReady(Digitus instance);

    /** Executed when Digitus decodes the user's fingerprint. */
    void onDigitusAuthenticated(Digitus instance);

    /** Executed when Digitus encounters an error, check the type of the error in this function. */
    void onDigitusError(Digitus instance, DigitusErrorType type, Exception e);

    /** Executed when the fingerprint manager starts or stops listening for fingerprint touches. */
    void onDigitusListening(boolean isStarted);
}
