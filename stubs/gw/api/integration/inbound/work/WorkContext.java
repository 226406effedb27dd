// Stand-in for the host's integration API, which cannot be had here: only the members that this
// project calls or overrides, worked out from those callers. It is compiled beside the adapter and
// left out of the bundle, which imports the real package from the host.
package gw.api.integration.inbound.work;

/**
 * Marker for what one set of work shares.
 */
public interface WorkContext {

    }
