/*
 * Checks the signed request maps that ParamsHelper builds. signIn puts a user with a uid and token
 * on MyApp before each test. expectedSign recomputes the signature from the map exactly as it was
 * sent. Each test compares that result with the sign field, then checks the plain fields or
 * decodes the AES-encoded ones.
 */
package com.brilevan.ucanwell.zigbee.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.common.Constants;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.utils.AES256Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/** The Retrofit requests' form: signed over every sent field, and the gateway account sent AES-encoded. */
@RunWith(RobolectricTestRunner.class)
public class ParamsHelperTest {

    @Before
    public void signIn() {
        UserTable user = new UserTable();
        user.setUid("1001");
        user.setToken("tk-42");
        MyApp.getInstance().setCurrentUser(user);
    }

    /** md5 of the sorted k=v pairs joined with &, then &key=SIGN_EXTRA, as lowercase hex. */
    private static String expectedSign(Map<String, String> sent) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(sent).entrySet()) {
            // sign itself is left out, since it is computed over the other fields.
            if (!e.getKey().equals("sign")) {
                // The ampersand goes between pairs only, not before the first one.
                text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        // The secret is appended as a key pair but is not a field of the map, which the first test
        // also asserts.
        text.append("&key=").append(Constants.SIGN_EXTRA);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"));
        // Signum 1 makes the digest positive, and %032x pads it to 32 hex digits. For example, a
        // digest starting with byte 0x0a gives "0a…" rather than "a…".
        return String.format("%032x", new BigInteger(1, md5));
    }

    @Test
    public void signCoversEverySentFieldInKeyOrderWithTheSecret() throws Exception {
        Map<String, String> sent = ParamsHelper.buildGetMessageParams("7");
        assertEquals("1001", sent.get("uid"));
        assertEquals("tk-42", sent.get("token"));
        assertEquals("7", sent.get("max_id"));
        assertEquals(expectedSign(sent), sent.get("sign"));
        assertFalse(sent.containsKey("key"));
    }

    @Test
    public void gatewayAccountIsSentEncodedAndSignedAsSent() throws Exception {
        Map<String, String> sent = ParamsHelper.buildGetGateWayUserParams("gw8812", "pw-3345");
        // The plain username must not appear, and decoding the sent value must give it back.
        assertNotEquals("gw8812", sent.get("username"));
        assertEquals("gw8812", AES256Cipher.AES_Decode(sent.get("username")));
        assertEquals("pw-3345", AES256Cipher.AES_Decode(sent.get("password")));
        // The sign is computed over the encoded values, as they appear in the map.
        assertEquals(expectedSign(sent), sent.get("sign"));
    }
}
