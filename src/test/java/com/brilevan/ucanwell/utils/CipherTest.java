/*
 * Checks two encryption helpers under Robolectric, which supplies android.util.Base64. The AES
 * helper must round-trip a mixed-script text several cipher blocks long through one line of Base64
 * that does not contain the plain text. A password stored by the DES helper must decrypt with its
 * exposed KEY and IV under DES/CBC/PKCS5Padding.
 */
package com.brilevan.ucanwell.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CipherTest {

    @Test
    public void aesFieldsRoundTripAsOneLineOfBase64() throws Exception {
        String plain = "13800000000 密码 with a text long enough to need several cipher blocks";
        String encoded = AES256Cipher.AES_Encode(plain);
        assertFalse(encoded.contains(plain));
        // The encoded form must carry no line breaks, so it can be kept or sent as a single field.
        assertFalse(encoded.contains("\n"));
        assertEquals(plain, AES256Cipher.AES_Decode(encoded));
    }

    @Test
    public void desStoredPasswordDecryptsWithTheKeyBack() throws Exception {
        String stored = DESUtils.encrypt("pässword123");
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(DESUtils.KEY)),
                new IvParameterSpec(DESUtils.IV));
        // NO_WRAP decoding matches the single-line form, and UTF-8 is needed because the password
        // holds a non-ASCII character.
        assertEquals("pässword123", new String(cipher.doFinal(Base64.decode(stored, Base64.NO_WRAP)), "UTF-8"));
    }
}
