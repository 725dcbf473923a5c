/*
 * A master address with a mutable list of replica addresses that starts empty.
 */
package PelveBex;

import java.util.ArrayList;
import java.util.List;

class DiscoveryResult {
    final HostPort master;
    final List<HostPort> replicas = new ArrayList<HostPort>();

    DiscoveryResult(HostPort master) {
        this.master = master;
    }
}
