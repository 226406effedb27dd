// Stand-in for the host's integration API, which cannot be had here: only the members that this
// project calls or overrides, worked out from those callers. It is compiled beside the adapter and
// left out of the bundle, which imports the real package from the host.
package gw.api.integration.inbound.work;

/**
 * The items found by one poll, handed out one at a time.
 */
public interface WorkDataSet {

    boolean hasNext();

    WorkData getData();

    WorkContext getContext();

    void close();
    }
