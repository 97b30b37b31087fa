// Stand-in for the IP camera SDK (com.p2p.core), which can't be had here: the search for cameras on the local network.
// Answers with the simulated cameras; their LAN addresses are loopback ones (127.0.0.<last part>), so nothing leaves this machine.
package com.p2p.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalSearch {
    /** Searches the LAN (blocking): camera id → its LAN address. */
    public static Map<String, String> search() {
        Map<String, String> found = new LinkedHashMap<>();
        for (SimulatedCamera camera : SimulatedCamera.all()) {
            if (camera.online) {
                found.put(camera.id, "127.0.0." + camera.lanPart);
            }
        }
        return found;
    }
}
