// Stand-in for the Velocity API (no registry reachable here serves it): only what CatQueue uses.
package com.velocitypowered.api.command;

import java.util.concurrent.CompletableFuture;

public interface CommandManager {
    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, SimpleCommand command);

    /** Runs a command line as the given source; completes with whether a command was found. */
    CompletableFuture<Boolean> executeAsync(CommandSource source, String cmdLine);
}
