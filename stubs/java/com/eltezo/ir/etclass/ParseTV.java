// Stand-in for the IR vendor's code library (com.eltezo.ir.etclass), which can't be had here: the TV code sets.
// Each set gives the 25 TV keys (8193..8241 in steps of 2) their command numbers; search builds the frame to send.
package com.eltezo.ir.etclass;

public class ParseTV {
    static final int FIRST_KEY = 8193, KEYS = 25;

    /** protocol, carrier kHz, address (hex), command of the first key (hex), step between keys. */
    public static final String[] CODE_SETS = {
            "NEC,38,04FB,10,1",
            "NEC,38,20DF,02,2",
            "RC5,36,00,01,1",
            "NEC,38,7F80,40,1",
    };

    public static byte[] search(int codeIndex, String cmdData, int key) throws Exception {
        int offset = key - FIRST_KEY;
        if (offset < 0 || offset % 2 != 0 || offset / 2 >= KEYS) {
            throw new IllegalArgumentException("no TV key " + key);
        }
        return IRFrame.command(IRFrame.codeSet(CODE_SETS, codeIndex, cmdData), offset / 2);
    }
}
