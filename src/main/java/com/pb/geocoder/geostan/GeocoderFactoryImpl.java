/*
 * Builds a GeocodingAPI either in this JVM or in a separate JVM reached over RMI. getGeocoder
 * checks the remote switch and gets a registry port from RemoteServerManager. It then launches a
 * child java process with a classpath and options taken from the configuration, polls the registry
 * under a random name until the child has bound it, and initializes the child with the preferences
 * and the USA configuration as JSON. The child process is handed to the returned RemoteProxy and
 * to a shutdown hook, and it is destroyed if client setup fails. Country settings are read from
 * the USA entry.
 */
package com.pb.geocoder.geostan;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mapinfo.geocode.ExceptionCode;
import com.mapinfo.geocode.GeocoderPreferences;
import com.mapinfo.geocode.GeocodingException;
import com.mapinfo.geocode.api.GeocodingAPI;
import com.mapinfo.geocode.api.Preferences;
import com.pb.geocoding.GeocoderFactory;
import com.pb.geocoding.config.ConfigurationModel;
import com.pb.geocoding.config.api.GeocodingConfiguration;
import com.pb.geocoding.experimental.converters.PreferencesConverter;
import com.pb.geocoding.rmi.RemoteGeocodingAPI;
import com.pb.geocoding.rmi.RemoteProxy;
import com.pb.geocoding.rmi.RemoteServerManager;
import com.pb.geocoding.rmi.ServerInfo;
import com.pb.rmi.GeocoderImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeocoderFactoryImpl implements GeocoderFactory {

    /**
     * flag to enable remote execution
     */
    private static final String KEY_REMOTE = "REMOTE";
    /**
     * custom port for remote server
     */
    private static final String KEY_REMOTE_PORT = "REMOTE_PORT";
    /**
     * Custom parameters for java runtime
     */
    private static final String KEY_REMOTE_JVM_OPTS = "REMOTE_JVM_OPTS";
    /**
     * -Djava.rmi.dgc.leaseValue key value
     */
    private static final String KEY_REMOTE_RMI_LEASE_VALUE = "REMOTE_RMI_LEASE_VALUE";
    /**
     * -Dsun.rmi.dgc.checkInterval key value
     */
    private static final String KEY_REMOTE_RMI_CHECK_INTERVAL = "REMOTE_RMI_CHECK_INTERVAL";
    /**
     * -Dlog4j.configurationFile
     */
    private static final String KEY_REMOTE_LOGGING_CONFIG = "REMOTE_LOGGING_CONFIG";

    private static final Logger logger = LoggerFactory.getLogger(GeocoderFactoryImpl.class);


    @Override
    public GeocodingAPI getGeocoder(Preferences preferences, GeocodingConfiguration configuration) throws GeocodingException {
        Objects.requireNonNull(preferences, "preferences must not be null");
        Objects.requireNonNull(configuration, "configuration must not be null");
        // A random UUID is the RMI binding name for the child and the tag in every log line, so
        // concurrent calls use distinct names.
        String name = UUID.randomUUID().toString();
        try {
            // If the configuration has no USA entry, configCountry is null, and the resulting
            // NullPointerException is wrapped below as INVALID_CONFIGURATION.
            Properties configCountry = configuration.getCountryProperties().get("USA");
            String port = configCountry.getProperty(KEY_REMOTE_PORT);
            if (enableRemote(configuration)) {
                ServerInfo serverInfo;
                if (StringUtils.isNotEmpty(port)) {
                    // A non-numeric REMOTE_PORT throws NumberFormatException, which is reported as
                    // INVALID_CONFIGURATION.
                    int portInUse = Integer.parseInt(port);
                    serverInfo = RemoteServerManager.getOrCreate(portInUse);

                } else {
                    serverInfo = RemoteServerManager.getOrCreate(0);
                }
                Registry registry = serverInfo.getRegistry();
                if(registry == null) {
                    logger.info("CLIENT-pre {} Registry not created",  name);
                } else {
                    logger.info("CLIENT-pre {} Registry found with apps {}",  name, Arrays.asList(registry.list()));
                }

                logger.info("CLIENT-pre {} start server",  name);
                // The child receives serverInfo's port rather than the raw configured value, and
                // getClient looks up the registry on that same port.
                Process process = start(name, serverInfo.getPort(), configCountry, buildCommandsFromConfig(configuration));

                try {
                    return getClient(name, serverInfo.getPort(), new GeocoderPreferences(preferences), configuration, process);
                } catch (Exception e) {
                    // Destroys the child that was just started, so a failed lookup or initialize
                    // does not leave a JVM running. The exception is then rethrown and sorted by
                    // the outer catch blocks.
                    process.destroy();
                    throw e;
                }
            }
            // In the local case the same proxy type wraps an in-process GeocoderGeoStan, so
            // callers see one type either way.
            return new RemoteProxy(new GeocoderGeoStan(preferences, configuration));
        } catch (GeocodingException e) {
            throw e;
        } catch (Exception e) {
            throw new GeocodingException(e.getMessage(), ExceptionCode.INVALID_CONFIGURATION, e);
        }
    }

    /**
     * Remote is on by default. The global ggs.remote.enabled value, or "true" when that value is
     * empty, is the fallback for the USA REMOTE property, and only the exact lowercase string
     * "true" turns remote on. For example, global "false" with REMOTE unset gives false, and
     * REMOTE "TRUE" also gives false.
     */
    private boolean enableRemote(GeocodingConfiguration configuration) throws Exception {
        String remoteGlobal = (String) configuration.getConfig("ggs.remote.enabled");
        String defaultRemote = StringUtils.isNotEmpty(remoteGlobal) ? remoteGlobal : "true";
        Properties configCountry = configuration.getCountryProperties().get("USA");
        String remote = configCountry.getProperty(KEY_REMOTE, defaultRemote);
        return "true".equals(remote);
    }

    /**
     * Decodes percent escapes in a class loader URL's path, for example "%20" to a space. The
     * empty fallback is dropped by the caller's filter.
     */
    private static String toFilePath(URL url) {
        try {
            return URLDecoder.decode(url.getFile(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private List<String> buildCommandsFromConfig(GeocodingConfiguration configuration) throws GeocodingException {
        List<String> commands = new ArrayList<>();
        try {
            StringBuilder stringBuilder = new StringBuilder();

            String lib = (String) configuration.getConfig("sdk.location");
            String prefix = "";
            if (StringUtils.isNotEmpty(lib)) {


                Path libPath  = Paths.get(lib).toAbsolutePath();
                stringBuilder.append(prefix).append(libPath.toString()).append(File.separator).append("*");
                // From here on a separator must come before the next entry. When sdk.location is
                // empty the prefix stays "", and the library entry starts the string.
                prefix = File.pathSeparator;

                String fromConfig = (String) configuration.getConfig(KEY_REMOTE_LOGGING_CONFIG);
                // An explicit REMOTE_LOGGING_CONFIG wins; otherwise log4j2.xml in the SDK folder
                // is used only if it exists. Either logging option is set only when sdk.location
                // is present.
                if (StringUtils.isNotEmpty(fromConfig)) {
                    commands.add("-Dlog4j.configurationFile=file://" + fromConfig);
                } else {
                    Path logFile = libPath.resolve("log4j2.xml");
                    if (Files.exists(logFile)) {
                        commands.add("-Dlog4j.configurationFile=file:///" + logFile.toAbsolutePath().toString());
                    }
                }
            }
            // These casts are unchecked. A classloader entry of another shape fails with
            // ClassCastException, which the catch turns into INVALID_CONFIGURATION.
            Map<String,Object> classLoaderConfig = (Map<String, Object>) configuration.getConfig("classloader");
            if (classLoaderConfig != null) {
                List<String> libPaths = (List<String>) classLoaderConfig.get("libraries");
                if (libPaths != null && libPaths.size() > 0) {
                    stringBuilder.append(prefix).append(Paths.get(libPaths.get(0)).toAbsolutePath().toString()).append(File.separator).append("*");
                }
            }
            if (stringBuilder.length() > 0) {
                commands.add("-classpath");
                commands.add(stringBuilder.toString());
                return  commands;
            }

        } catch (Exception e) {
            throw new GeocodingException(e.getMessage(), ExceptionCode.INVALID_CONFIGURATION, e);
        }

        // Reached only when no configured classpath entry exists. This cast lies outside the try,
        // so a context loader that is not a URLClassLoader throws ClassCastException, which
        // getGeocoder wraps.
        String classpath = Arrays.stream(((URLClassLoader) Thread.currentThread().getContextClassLoader()).getURLs()).map(GeocoderFactoryImpl::toFilePath)
                .filter(res -> StringUtils.isNotEmpty(res))
                .collect(Collectors.joining(File.pathSeparator));
       commands.add("-classpath");
       commands.add(classpath);
       return commands;
    }

    /**
     * start new JVM process with RMI server
     *
     * @param name
     * @param port
     * @param configurationProperties
     * @param extCommands
     * @return jvmProcess
     * @throws IOException
     * @throws InterruptedException
     */
    private Process start(String name, int port, Properties configurationProperties, List<String> extCommands) throws IOException, InterruptedException {
        // The argument order matters. It runs java, the RMI DGC lease and check-interval settings
        // (defaults 60000 and 20000 ms), the classpath and logging arguments, then REMOTE_JVM_OPTS
        // passed as one single argument. Last come the GeocoderImpl main class and its program
        // arguments, the port and the binding name.
        List<String> commands = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java",
                "-Djava.rmi.dgc.leaseValue=" + configurationProperties.getOrDefault(KEY_REMOTE_RMI_LEASE_VALUE, "60000"),
                "-Dsun.rmi.dgc.checkInterval=" + configurationProperties.getOrDefault(KEY_REMOTE_RMI_CHECK_INTERVAL, "20000")
        ));
        commands.addAll(extCommands);
        if(configurationProperties.containsKey(KEY_REMOTE_JVM_OPTS)) {
            commands.add(configurationProperties.getProperty(KEY_REMOTE_JVM_OPTS));
        }
        commands.addAll(Arrays.asList(
                GeocoderImpl.class.getName(),
                String.valueOf(port),
                name
        ));
        logger.info("CLIENT-pre {} start server with params {}",  name, Arrays.asList(commands));
        // inheritIO sends the child's standard streams to this JVM's own streams.
        Process process = new ProcessBuilder().inheritIO().command(commands).start();
        // Kills the child when this JVM exits normally; the hook goes once the child has ended.
        Thread hook = new Thread(process::destroy);
        Runtime.getRuntime().addShutdownHook(hook);
        // Removing the hook once the child exits keeps finished children from piling up hooks
        // across many factory calls.
        process.onExit().thenRun(() -> Runtime.getRuntime().removeShutdownHook(hook));

        try (InputStream error = process.getErrorStream()) {
            if (error != null) {
                for (int i = 0; i < error.available(); i++) {
                    logger.error("REMOTE {} - {}", name, error.read());
                }
            }
        }
        return process;
    }

    /**
     * Polls the registry for the binding name up to 1000 times with 100 ms waits, about 100
     * seconds at most. It then sends JSON-encoded preferences and the USA-only configuration to
     * the remote initialize. The returned proxy is given the process as well as the stub.
     */
    private GeocodingAPI getClient(String name, int port, Preferences preferences, GeocodingConfiguration configuration, Process process) throws RemoteException, GeocodingException {
        logger.info("CLIENT {} lookup started on port {}",  name, port);
        Registry registry = LocateRegistry.getRegistry(port);
        RemoteGeocodingAPI base = null;
        // wait needs this object's monitor. The lock is released while waiting, so other getClient
        // calls on the same factory can interleave their polls.
        synchronized (this) {
            int counter = 1;
            boolean waiting = true;
            while (waiting && counter <= 1000) {
                counter++;
                try {
                    base = (RemoteGeocodingAPI) registry.lookup(name);
                    waiting = false;
                } catch (NotBoundException e) {
                    logger.debug("Attempt {}, {} Waiting for RMI remote process to be initialized",  counter, name);
                    try {
                        // An interrupt ends polling at once and restores the interrupt flag for
                        // the caller.
                        wait(100);
                    } catch (InterruptedException e1) {
                        logger.debug(e1.getMessage(), e1);
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        // If the lookup never succeeded, base is still null here, and the call below fails.
        logger.info("CLIENT {} apps available on server {}",  name, Arrays.asList(registry.list()));
        try {
            // Preferences and configuration cross the process boundary as JSON strings.
            String preferencesString = toJson(PreferencesConverter.toDto(preferences));
            String config = toJson(filterByCountry(configuration, "USA"));
            base.initialize(preferencesString, config);
        } catch (GeocodingException e) {
            logger.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new GeocodingException(e.getMessage(), ExceptionCode.INVALID_CONFIGURATION, e);
        }
        logger.info("CLIENT {} app client created",  name);
        return new RemoteProxy(base, process);
    }

    /**
     * Builds a model that carries all global settings and roots but the settings of a single
     * country. Any failure reading them becomes INVALID_CONFIGURATION.
     */
    public ConfigurationModel filterByCountry(GeocodingConfiguration configuration, String country) throws GeocodingException {
        ConfigurationModel model = new ConfigurationModel();
        try {
            model.setConfig(configuration.getConfigurations());
            model.setCountries(Collections.singletonList(configuration.getConfigByCountry(country)));
            model.setRoots(configuration.getRoots());
            return model;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new GeocodingException(e.getMessage(), ExceptionCode.INVALID_CONFIGURATION, e);
        }
    }

    /**
     * A new ObjectMapper is built on each call and serializes with Jackson's default settings.
     */
    public String toJson(Object o) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.writeValueAsString(o);
    }
}
