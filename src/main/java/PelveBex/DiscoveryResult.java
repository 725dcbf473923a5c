package PelveBex;

import java.util.ArrayList;
import java.util.List;

/**
 * The master that Sentinel discovery found and the replicas it confirmed.
 */
class DiscoveryResult {
    final HostPort master;
    final List<HostPort> replicas = new ArrayList<HostPort>();

    DiscoveryResult(HostPort master) {
        this.master = master;
    }
}
