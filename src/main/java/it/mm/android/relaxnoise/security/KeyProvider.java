/*
 * The one place the billing code gets its verification key from; MainActivityTest's signature test
 * relies on it returning null.
 */
package it.mm.android.relaxnoise.security;

/**
 * Provides the store's public key of the app, used to verify purchase signatures.
 */
public class KeyProvider {
    /**
     * The store's public key of the app is not part of this source, so no key is given and every
     * unacknowledged purchase fails verification.
     */
    public String getPublicKey() {
        return null;
    }
}
