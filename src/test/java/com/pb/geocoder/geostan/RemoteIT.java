/*
 * Starts geocoders that serve over RMI and checks how they start, answer and end. With the default
 * configuration the factory runs the server in a child JVM and hands back a RemoteProxy; the tests
 * find that child among this process's children by its command line or arguments. A server that no
 * client holds any more is expected to exit by itself, which the tests wait for while forcing
 * garbage collection. Other cases cover a child that fails to initialize, a GeocoderRMIContext
 * serving two geocoders in this JVM, and GeocoderImpl.main started by hand against a registry made
 * here.
 */
package com.pb.geocoder.geostan;

import com.mapinfo.geocode.GeocodingException;
import com.mapinfo.geocode.api.Candidate;
import com.mapinfo.geocode.api.GeocodeType;
import com.mapinfo.geocode.api.GeocodingAPI;
import com.pb.geocoding.rmi.RemoteProxy;
import com.pb.rmi.GeocoderImpl;
import com.pb.rmi.GeocoderRMIContext;

import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static com.pb.geocoder.geostan.SampleData.address;
import static com.pb.geocoder.geostan.SampleData.configuration;
import static com.pb.geocoder.geostan.SampleData.preferences;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The starts over RMI, run after {@code package}: the child JVM takes its class path from target/lib.
 */
class RemoteIT {

    private static String geocode(GeocodingAPI geocoder) throws GeocodingException {
        Candidate candidate = geocoder.geocode(GeocodeType.ADDRESS, address("120 Main St", "Springfield IL 62701"), preferences()).getCandidates().get(0);
        return candidate.getPrecisionCode() + " " + candidate.getAddress().getMainAddressLine();
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system pick an unused port; the socket is closed again so the
        // server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * @return the child JVM started with the given argument
     */
    private static ProcessHandle child(String argument) {
        Optional<ProcessHandle> child = ProcessHandle.current().children()
                .filter(p -> p.info().arguments().map(a -> Arrays.asList(a).contains(argument)).orElse(false)).findFirst();
        assertTrue(child.isPresent(), "no child JVM with " + argument);
        return child.get();
    }

    private static void assertEndsBySelf(ProcessHandle process) throws Exception {
        // Waits up to about 60 seconds, calling System.gc so dropped remote references are
        // collected and their RMI leases stop being renewed.
        for (int i = 0; i < 60 && process.isAlive(); i++) {
            System.gc();
            Thread.sleep(1000);
        }
        // onExit().get throws a TimeoutException if the process is still running one second later.
        assertTrue(process.onExit().get(1, TimeUnit.SECONDS) != null && !process.isAlive(), "the server did not end");
    }

    @Test
    void remoteStartServesFromAChildJvm() throws Exception {
        GeocodingAPI geocoder = new GeocoderFactoryImpl().getGeocoder(preferences(), configuration());
        assertInstanceOf(RemoteProxy.class, geocoder);
        assertEquals("S5 120 MAIN ST", geocode(geocoder));
        assertTrue(ProcessHandle.current().children().anyMatch(p -> p.info().commandLine().orElse("").contains(GeocoderImpl.class.getName())));
    }

    @Test
    void remotePortAndShutdownOnceNoClientHoldsTheServer() throws Exception {
        int port = freePort();
        GeocodingAPI geocoder = new GeocoderFactoryImpl().getGeocoder(preferences(),
                configuration("REMOTE_PORT", String.valueOf(port), "REMOTE_RMI_LEASE_VALUE", "5000", "REMOTE_RMI_CHECK_INTERVAL", "1000"));
        Registry registry = LocateRegistry.getRegistry(port);
        // Exactly one name is expected in the registry on that port, and it also identifies the
        // child JVM.
        List<String> names = Arrays.asList(registry.list());
        assertEquals(1, names.size());
        assertEquals("S5 120 MAIN ST", geocode(geocoder));
        ProcessHandle server = child(names.get(0));

        // Unbinding the name and dropping the only proxy leaves nothing holding the server.
        registry.unbind(names.get(0));
        geocoder = null;
        assertEndsBySelf(server);
    }

    @Test
    void remoteStartFailsWhenTheChildCannotInitialize() {
        GeocodingException e = assertThrows(GeocodingException.class, () -> new GeocoderFactoryImpl().getGeocoder(preferences(), configuration("PASSWORD", "secret")));
        // The child's startup error reaches this JVM inside the GeocodingException message.
        assertTrue(e.getMessage().contains("could not parse PASSWORD"), e.getMessage());
    }

    private static long listeningPorts() {
        // The RMI runtime starts one thread with this name prefix for each port it listens on, so
        // the count tracks open ports.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("RMI TCP Accept-")).count();
    }

    @Test
    void rmiContextServesInOneJvm() throws Exception {
        GeocoderRMIContext context = new GeocoderRMIContext();
        GeocodingAPI first = context.getGeocoder(preferences(), configuration());
        long ports = listeningPorts();
        GeocodingAPI second = context.getGeocoder(preferences(), configuration());
        // A second geocoder from the same context must not open another listening port.
        assertEquals(ports, listeningPorts(), "one registry per context");
        // The collections before the calls check that both geocoders still answer after garbage
        // collection.
        for (int i = 0; i < 3; i++) {
            System.gc();
            Thread.sleep(200);
        }
        assertEquals("S5 120 MAIN ST", geocode(first));
        assertEquals("S5 120 MAIN ST", geocode(second));
    }

    @Test
    void serverProgramStartedByHand() throws Exception {
        // One argument is too few: main needs a port and a name.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> GeocoderImpl.main(new String[] {"1099"}));
        int unused = freePort();
        // No registry is listening on the unused port, so binding fails with a GeocodingException.
        assertThrows(GeocodingException.class, () -> GeocoderImpl.main(new String[] {String.valueOf(unused), "geocoder"}));

        int port = freePort();
        Registry registry = LocateRegistry.createRegistry(port);
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.rmi.server.hostname=127.0.0.1",
                "-cp", "target/lib/*", GeocoderImpl.class.getName(), String.valueOf(port), "by-hand").inheritIO().start();
        try {
            // Polls for up to 300 × 100 ms = 30 seconds until the server has bound its name.
            for (int i = 0; i < 300 && !Arrays.asList(registry.list()).contains("by-hand"); i++) {
                Thread.sleep(100);
            }
            assertEquals(List.of("by-hand"), Arrays.asList(registry.list()));
            registry.unbind("by-hand");
            assertEndsBySelf(server.toHandle());
        } finally {
            // Destroying the process in finally keeps a failed check from leaving the server
            // running.
            server.destroy();
        }
    }
}
