package com.pb.geocoding.rmi;

import java.rmi.registry.Registry;

/**
 * Stand-in for the host SDK's description of an RMI registry started in this JVM: the registry and its port.
 */
public class ServerInfo {

    private final Registry registry;
    private final int port;

    public ServerInfo(Registry registry, int port) {
        this.registry = registry;
        this.port = port;
    }

    public Registry getRegistry() {
        return registry;
    }

    public int getPort() {
        return port;
    }
}
