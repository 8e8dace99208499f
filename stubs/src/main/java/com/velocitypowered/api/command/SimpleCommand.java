// Stand-in for the Velocity API (no registry reachable here serves it): only what CatQueue uses.
package com.velocitypowered.api.command;

public interface SimpleCommand {
    void execute(Invocation invocation);

    interface Invocation {
        CommandSource source();

        String[] arguments();
    }
}
