// Stand-in for the host's integration API, which cannot be had here: only the members that this
// project calls or overrides, worked out from those callers. It is compiled beside the adapter and
// left out of the bundle, which imports the real package from the host.
package gw.api.integration.inbound;

import gw.api.integration.inbound.work.Handler;

import java.util.Map;

/**
 * One configured source of inbound work, set up, started, stopped and torn down by the host.
 */
public interface WorkAgent {

    void setup(Map<String, Object> props);

    void setHandler(Handler handler);

    void start();

    void stop();

    void teardown();

    boolean transactional();

    Factory factory();
    }
