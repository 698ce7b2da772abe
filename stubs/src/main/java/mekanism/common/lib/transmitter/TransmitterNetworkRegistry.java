// Stand-in (stubs/): Mekanism's registry of the live transmitter networks.
package mekanism.common.lib.transmitter;

import java.util.HashSet;
import java.util.Set;

public class TransmitterNetworkRegistry {
    private static final Set<DynamicNetwork<?, ?, ?>> networks = new HashSet<>();

    public static void registerNetwork(DynamicNetwork<?, ?, ?> network) {
        networks.add(network);
    }

    /** The server stopped: every network is gone. */
    public static void reset() {
        networks.clear();
    }
}
