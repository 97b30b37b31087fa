// Stand-in for the IR vendor's code library (com.eltezo.ir.etclass), which can't be had here: the IR frames the blaster sends.
// A code set is plain text of this stand-in's own: "protocol,carrier kHz,address hex,..." (see AIR, ParseTV, ParseDVD).
package com.eltezo.ir.etclass;

final class IRFrame {
    static final int NEC = 1, RC5 = 2, AC = 3;

    private IRFrame() {
    }

    /** The code set the device keeps (cmdData) or, where it keeps none, the table's set at codeIndex. */
    static String[] codeSet(String[] table, int codeIndex, String cmdData) {
        String set = cmdData != null && !cmdData.isEmpty() ? cmdData : table[codeIndex];
        return set.split(",");
    }

    /** Frame of one remote-control command: key number n of a "NEC|RC5,carrier,address,first command,step" set. */
    static byte[] command(String[] set, int n) {
        int carrier = Integer.parseInt(set[1]);
        int address = Integer.parseInt(set[2], 16);
        int command = Integer.parseInt(set[3], 16) + n * Integer.parseInt(set[4]);
        if ("NEC".equals(set[0])) {
            return frame(NEC, carrier, address >> 8, address, command, ~command);
        }
        if ("RC5".equals(set[0])) {
            // start bits 1 1, toggle 0, five address bits, six command bits
            int word = (3 << 12) | ((address & 0x1F) << 6) | (command & 0x3F);
            return frame(RC5, carrier, word >> 8, word);
        }
        throw new IllegalArgumentException("unknown protocol " + set[0]);
    }

    /** [protocol, carrier kHz, payload length, payload..., sum of the bytes before]. */
    static byte[] frame(int protocol, int carrier, int... payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) protocol;
        frame[1] = (byte) carrier;
        frame[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[3 + i] = (byte) payload[i];
        }
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }
}
