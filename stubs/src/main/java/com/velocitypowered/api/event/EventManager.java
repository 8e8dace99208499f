// Stand-in for the Velocity API (no registry reachable here serves it): only what CatQueue uses.
package com.velocitypowered.api.event;

public interface EventManager {
    /** Registers every @Subscribe method of the listener. */
    void register(Object plugin, Object listener);
}
