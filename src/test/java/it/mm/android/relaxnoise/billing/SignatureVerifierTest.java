/*
 * Checks SignatureVerifier.verifyPurchase against a key pair made in the test. Data signed with
 * its private key passes, and any changed data, changed signature, empty key, empty data or null
 * signature fails.
 */
package it.mm.android.relaxnoise.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class SignatureVerifierTest {
    @Test
    public void verifyPurchase_acceptsOnlyDataSignedByTheKey() throws Exception {
        // A new RSA pair each run, so the test depends on no stored key.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"productId\":\"it.mm.android.relaxnoise.premium\"}";
        // SHA1withRSA must match the algorithm verifyPurchase checks with, or even the valid case
        // fails.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(SignatureVerifier.verifyPurchase(publicKey, data, signature));
        assertFalse(SignatureVerifier.verifyPurchase(publicKey, data + " ", signature));
        assertFalse(SignatureVerifier.verifyPurchase(publicKey, data, "A" + signature.substring(1)));
        assertFalse(SignatureVerifier.verifyPurchase("", data, signature));
        assertFalse(SignatureVerifier.verifyPurchase(publicKey, "", signature));
        assertFalse(SignatureVerifier.verifyPurchase(publicKey, data, null));
    }
}
