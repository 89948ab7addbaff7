package com.pb.geocoding.rmi;

import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host SDK's registry manager: one RMI registry per port in this JVM, created on first use. Port 0
 * asks for a free port; later calls with 0 get that same registry.
 */
public final class RemoteServerManager {

    private static final Map<Integer, ServerInfo> SERVERS = new HashMap<>();

    private RemoteServerManager() {
    }

    public static synchronized ServerInfo getOrCreate(int port) throws RemoteException {
        ServerInfo info = SERVERS.get(port);
        if (info == null) {
            int actualPort = port == 0 ? freePort() : port;
            info = new ServerInfo(LocateRegistry.createRegistry(actualPort), actualPort);
            SERVERS.put(port, info);
        }
        return info;
    }

    private static int freePort() throws RemoteException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new RemoteException("no free port", e);
        }
    }
}
