// Stand-in for the IR vendor's code library (com.eltezo.ir.etclass), which can't be had here: an air conditioner's remote.
// Keeps the state a remote shows (power, mode, fan, louvre, temperature); each key changes it and search sends the whole state.
package com.eltezo.ir.etclass;

public class AIR {
    static final int KEY_POWER = 49153, KEY_MODE = 49154, KEY_WIND_RATE = 49155, KEY_WIND_DIR = 49156,
            KEY_AUTO_WIND_DIR = 49157, KEY_TEMP_UP = 49158, KEY_TEMP_DOWN = 49159;
    static final int MIN_TEMP = 16, MAX_TEMP = 30;

    /** "AC", carrier kHz, address (hex), temperature coding (0 degrees as they are, 1 degrees above 16). */
    public static final String[] CODE_SETS = {
            "AC,38,A1,0",
            "AC,38,B2,1",
            "AC,38,4D,0",
            "AC,36,C3,1",
            "AC,38,6E,0",
    };

    private int power = 0;
    /** 1 auto, 2 cool, 3 dry, 4 fan, 5 heat. */
    private int mode = 1;
    /** 1 auto, 2 low, 3 middle, 4 high. */
    private int windRate = 1;
    /** 1 the louvre swings by itself, 0 it stays at windDir. */
    private int autoWindDir = 1;
    /** 1 up, 2 middle, 3 down. */
    private int windDir = 1;
    private int temp = 26;

    /** Presses the key on this remote, then gives the frame carrying the remote's whole state. */
    public byte[] search(int codeIndex, String cmdData, int key) throws Exception {
        String[] set = IRFrame.codeSet(CODE_SETS, codeIndex, cmdData);
        if (key < KEY_POWER || key > KEY_TEMP_DOWN) {
            throw new IllegalArgumentException("no air conditioner key " + key);
        }
        press(key);
        int temperature = "1".equals(set[3]) ? temp - MIN_TEMP : temp;
        return IRFrame.frame(IRFrame.AC, Integer.parseInt(set[1]), Integer.parseInt(set[2], 16),
                (power << 7) | (mode << 4) | windRate, temperature, (autoWindDir << 7) | windDir, key - KEY_POWER);
    }

    private void press(int key) {
        if (key == KEY_POWER) {
            power = 1 - power;
            return;
        }
        if (power == 0) {
            return;
        }
        switch (key) {
            case KEY_MODE:
                mode = mode % 5 + 1;
                break;
            case KEY_WIND_RATE:
                windRate = windRate % 4 + 1;
                break;
            case KEY_WIND_DIR:
                if (autoWindDir == 1) {
                    autoWindDir = 0;
                } else {
                    windDir = windDir % 3 + 1;
                }
                break;
            case KEY_AUTO_WIND_DIR:
                autoWindDir = 1 - autoWindDir;
                break;
            case KEY_TEMP_UP:
                temp = Math.min(MAX_TEMP, temp + 1);
                break;
            case KEY_TEMP_DOWN:
                temp = Math.max(MIN_TEMP, temp - 1);
                break;
            default:
                break;
        }
    }

    public int getPower() {
        return power;
    }

    public int getMode() {
        return mode;
    }

    public int getWindRate() {
        return windRate;
    }

    public int getAutoWindDir() {
        return autoWindDir;
    }

    public int getWindDir() {
        return windDir;
    }

    public byte getTemp() {
        return (byte) temp;
    }
}
