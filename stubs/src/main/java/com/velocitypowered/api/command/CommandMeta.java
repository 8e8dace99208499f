// Stand-in for the Velocity API (no registry reachable here serves it): only what CatQueue uses.
package com.velocitypowered.api.command;

import java.util.Collection;

public interface CommandMeta {
    Collection<String> getAliases();

    interface Builder {
        CommandMeta build();
    }
}
