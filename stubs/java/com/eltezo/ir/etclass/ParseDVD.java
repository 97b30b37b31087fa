// Stand-in for the IR vendor's code library (com.eltezo.ir.etclass), which can't be had here: the DVD/cinema code sets.
// Each set gives the 19 DVD keys (24577..24613 in steps of 2) their command numbers; search builds the frame to send.
package com.eltezo.ir.etclass;

public class ParseDVD {
    static final int FIRST_KEY = 24577, KEYS = 19;

    /** protocol, carrier kHz, address (hex), command of the first key (hex), step between keys. */
    public static final String[] CODE_SETS = {
            "NEC,38,2D2D,20,1",
            "RC5,36,14,05,1",
            "NEC,38,B54A,80,2",
    };

    public static byte[] search(int codeIndex, String cmdData, int key) throws Exception {
        int offset = key - FIRST_KEY;
        if (offset < 0 || offset % 2 != 0 || offset / 2 >= KEYS) {
            throw new IllegalArgumentException("no DVD key " + key);
        }
        return IRFrame.command(IRFrame.codeSet(CODE_SETS, codeIndex, cmdData), offset / 2);
    }
}
