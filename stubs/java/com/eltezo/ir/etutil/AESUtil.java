// Stand-in for the IR vendor's code library (com.eltezo.ir.etutil), which can't be had here: the decoder of its encrypted command assets.
// Neither those assets nor their key are here, so it decodes nothing; the code sets come from the etclass tables instead.
package com.eltezo.ir.etutil;

public class AESUtil {
    public static String decrypt(String encrypted) {
        return "";
    }
}
