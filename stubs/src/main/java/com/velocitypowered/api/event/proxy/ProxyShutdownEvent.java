// Stand-in for the Velocity API (no registry reachable here serves it): only what CatQueue uses.
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {
}
