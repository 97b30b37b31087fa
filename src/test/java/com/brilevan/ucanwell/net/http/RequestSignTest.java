/*
 * Recomputes PostCheckUpdate's sign from its own private fields, read by reflection, and compares
 * it with the field the constructor set.
 */
package com.brilevan.ucanwell.net.http;

import static org.junit.Assert.assertEquals;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.common.Constants;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MyApp.class)
public class RequestSignTest {

    /**
     * %032x restores leading zeros that BigInteger drops, giving 32 lowercase hex digits.
     */
    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, d));
    }

    @Test
    public void oldSchemeSignsTheValuesInTheClassOrder() throws Exception {
        PostCheckUpdate request = new PostCheckUpdate("12");
        // The order is product id, the constructor's "12", mac, rtime, then the extra, joined with
        // no separators.
        String expected = md5(Constants.PRODUCT_ID + "12" + field(request, "mMac") + field(request, "mRtime")
                + Constants.SIGN_EXTRA);
        assertEquals(expected, field(request, "mSign"));
    }

    /**
     * Reads a private String field by name; a missing field throws NoSuchFieldException.
     */
    private static String field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (String) f.get(o);
    }
}
