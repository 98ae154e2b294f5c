// Stand-in of the server (host) for the Bukkit API, written for this project's tests and console host.
package stubhost;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

/** The console: an operator whose messages print as "[Console] text". */
public class StubConsole implements ConsoleCommandSender {
    private final StubServer server;

    StubConsole(StubServer server) { this.server = server; }
    @Override public void sendMessage(String message) { server.print("[Console] " + message); }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override public String getName() { return "CONSOLE"; }
    @Override public Server getServer() { return server; }
    @Override public boolean hasPermission(String name) { return true; }
    @Override public boolean isPermissionSet(String name) { return server.isPermissionSet(true, name); }
    @Override public boolean isOp() { return true; }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }
}
