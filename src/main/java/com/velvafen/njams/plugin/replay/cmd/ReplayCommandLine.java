/*
 * Drives the command-line tool. It parses the options, then prints help, prints an encrypted
 * password, or connects to a server and runs a query, a replay or both. Connection settings come
 * from a properties file or a three-value instance option, and a password starting with "??" is
 * decoded first. The processors collected in cli (progress logger, replay processor and file
 * serializers) are registered with the query. With both a query and a replay option, replay
 * happens as query nodes arrive; otherwise replay reads IDs from an argument, a file or a folder.
 * Processors and the client are closed at the end even when a step fails.
 */
package com.velvafen.njams.plugin.replay.cmd;

import com.velvafen.njams.plugin.replay.cmd.cli.Options;
import com.velvafen.njams.plugin.replay.cmd.cli.OptionsProvider;
import com.velvafen.njams.plugin.replay.cmd.exec.FolderReader;
import com.velvafen.njams.plugin.replay.cmd.exec.InputFileReader;
import com.velvafen.njams.plugin.replay.cmd.exec.ReplayBatchProcessor;
import com.velvafen.njams.plugin.replay.cmd.query.ElasticQuery;
import com.velvafen.njams.plugin.replay.cmd.rest.ClientFactory;
import com.velvafen.njams.plugin.replay.cmd.serialize.IdFileSerializer;
import com.velvafen.njams.plugin.replay.cmd.serialize.MultipleJsonFilesSerializer;
import com.velvafen.njams.plugin.replay.cmd.serialize.SingleFileSerializer;
import com.velvafen.njams.plugin.replay.cmd.serialize.XmlPayloadSerializer;
import com.velvafen.njams.plugin.replay.cmd.util.Transformation;

import jakarta.ws.rs.client.WebTarget;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main class with the application logic.
 *
 */
public class ReplayCommandLine {
    private static final Logger LOG = LoggerFactory.getLogger(ReplayCommandLine.class);
    /**
     * Loaded lazily by getVersionProperties and then kept for the rest of the run.
     */
    private static Properties versionProperties = null;

    protected ReplayCommandLine() {
    }

    public static void main(String[] args) {
        new ReplayCommandLine().cli(args);
    }

    /**
     * Either show help or encrypt password or create serializer(s) and query and execute query.
     *
     * @param args the command line arguments
     */
    public void cli(final String[] args) {
        try {
            OptionsProvider options = OptionsProvider.init(args);
            if (options.hasOption(Options.HELP)) {
                showHelp(options);
                return;
            }
            LOG.info(getApplicationTitle());
            logArguments(args);
            if (options.hasOption(Options.ENCRYPT)) {
                encryptPwd(options);
                return;
            }
            // Read connection info
            Properties connectProps = getConnectInfo(options);

            // Collects every consumer of query nodes; the progress logger is left out when the
            // COUNT option is set.
            Collection<SimpleJsonProcessor> serializers = new ArrayList<>();
            if (!options.hasOption(Options.COUNT)) {
                serializers.add(ProgressLogger.INSTANCE);
            }

            ClientFactory client = createClientFactory(connectProps);
            try {
                // The client must connect before createReplay, which reads the web target and
                // server version from it.
                client.connect();
                ReplayBatchProcessor replayExec = null;
                if (options.hasAnyOption(Options.REPLAY, Options.REPLAY_ID, Options.REPLAY_FOLDER)) {
                    replayExec = createReplay(options, client);
                    replayExec.init();
                    serializers.add(replayExec);
                }
                // Set when the replay processor already receives the query's nodes, because
                // replaying them again afterwards would repeat each replay.
                boolean instantExecution = false;
                if (options.hasOption(Options.QUERY)) {
                    serializers.addAll(getQuerySerializers(options));
                    if (replayExec != null) {
                        instantExecution = true;
                    }
                    executeQuery(options, serializers, client.getWebTarget());
                }
                if (!instantExecution && replayExec != null) {
                    executeReplay(options, replayExec);
                }
            } finally {
                // Only processors that are also JsonProcessor get closed, and the client is closed
                // after them.
                if (serializers != null) {
                    closeSerializers(serializers);
                }
                if (client != null) {
                    client.close();
                }
            }
            LOG.info("Finished processing.");
        } catch (ParseException e) {
            LOG.error("Failed to parse arguments.", e);
        } catch (Exception e) {
            LOG.error("Unhandled error.", e);
            System.exit(-1);
        }
    }

    /**
     * Logs the arguments with the instance password and the encrypt option's value replaced by
     * stars. The list from Arrays.asList writes through to args, so the caller's array is masked
     * as well.
     */
    private void logArguments(String[] args) {
        // ensure the log doesn't contain the plaintext pwd.
        int pwdArg = -1;
        // Matching skips one or two leading dashes and compares the option name as a prefix of the
        // argument. The instance values are user, password and url, so the password sits two
        // places after the option; for example, the option at index 0 puts the password at index
        // 2.
        for (int i = 0; i < args.length; i++) {
            // skip dash or double dash
            if (args[i].regionMatches(1, Options.INSTANCE.getOpt(), 0, Options.INSTANCE.getOpt().length())
                    || args[i].regionMatches(2, Options.INSTANCE.getLongOpt(), 0, Options.INSTANCE.getLongOpt().length())) {
                // found the instance option. Hide its second arg, the password.
                pwdArg = i + 2;
                break;
            }
        }
        List<String> argList = Arrays.asList(args);
        // The bound check skips masking when the array ends before the password value.
        if (pwdArg >= 0 && pwdArg < args.length) {
            // replace value by stars.
            argList.set(pwdArg, "***");
        }
        // Stopping one element before the end ensures that the value after a matching encrypt
        // option exists.
        for (int i = 0; i + 1 < args.length; i++) {
            // hide the plaintext pwd given to the encrypt option, too.
            if (args[i].equals("-" + Options.ENCRYPT.getOpt()) || args[i].equals("-" + Options.ENCRYPT.getLongOpt())
                    || args[i].equals("--" + Options.ENCRYPT.getLongOpt())) {
                argList.set(i + 1, "***");
            }
        }

        LOG.info("Resolved arguments: {}", argList);
    }

    /**
     * A HELP value names a category case-insensitively, and an unknown name falls back to GENERAL.
     */
    private void showHelp(OptionsProvider options) {
        OptionsProvider.OptionCategory category = OptionsProvider.OptionCategory.GENERAL;
        String arg = options.getValue(Options.HELP);
        if (arg != null) {
            try {
                category = OptionsProvider.OptionCategory.valueOf(arg.toUpperCase());
            } catch (IllegalArgumentException e) {
                // ignore. Use GENERAL as default
            }
        }
        options.printHelp(getApplicationTitle(), category);
    }

    /**
     * Prints the encoded form of the password to standard output; a missing value is an error.
     */
    private void encryptPwd(OptionsProvider options) {
        String pwd = options.getValue(Options.ENCRYPT);
        if (pwd == null) {
            throw new IllegalArgumentException("-" + Options.ENCRYPT.getLongOpt() + " option requires an argument.");
        }
        System.out.println("encrypted password: " + Transformation.encodePassword(pwd));
    }

    /**
     * These factory methods are protected, so a subclass can supply other client, query or replay
     * objects.
     */
    protected ClientFactory createClientFactory(Properties properties) {
        return new ClientFactory(properties);
    }

    protected ElasticQuery createQuery(OptionsProvider options, WebTarget webTarget) {
        return new ElasticQuery(options, webTarget);
    }

    /**
     * Needs a connected client, since it reads the web target and server version from it.
     */
    protected ReplayBatchProcessor createReplay(OptionsProvider options, ClientFactory client) {
        return new ReplayBatchProcessor(options, client.getWebTarget(), client.getServerVersion());
    }

    /**
     * A failure to close one processor is logged so that the remaining processors still get
     * closed.
     */
    private void closeSerializers(Collection<SimpleJsonProcessor> serializers) {
        serializers.stream().filter(o -> o instanceof JsonProcessor).map(JsonProcessor.class::cast).forEach(o -> {
            try {
                o.close();
            } catch (Exception e) {
                LOG.error("Failed to close {}.", o.getClass().getSimpleName(), e);
            }
        });
        LOG.debug("All serializers closed.");
    }

    private void executeQuery(OptionsProvider options, Collection<SimpleJsonProcessor> serializers,
            WebTarget webTarget) {
        // Each collected processor is registered with the query before the search runs.
        ElasticQuery query = createQuery(options, webTarget);
        serializers.forEach(query::addSerializer);
        query.executeSearch();
    }

    /**
     * A REPLAY_ID value that names an existing file is read for IDs, which feeds both the replay
     * processor and the progress logger. Any other value is replayed as one plain ID.
     */
    private void executeReplay(OptionsProvider options, final ReplayBatchProcessor processor) throws IOException {
        if (options.hasOption(Options.REPLAY_ID)) {
            String arg = options.getValue(Options.REPLAY_ID);
            File file = new File(arg);
            if (file.exists()) {
                LOG.debug("Processing file: {}", arg);
                InputFileReader fileReader = new InputFileReader(file, Arrays.asList(processor, ProgressLogger.INSTANCE));
                fileReader.process();
            } else {
                LOG.info("Replaying ID: {}", arg);
                processor.process(InputFileReader.buildNodeFromPlain(arg, null));
            }

        } else if (options.hasOption(Options.REPLAY_FOLDER)) {
            // The first folder value is the directory, defaulting to the current directory; the
            // second is an optional file pattern.
            String[] args = options.getValues(Options.REPLAY_FOLDER);
            File folder = new File(args != null && args.length > 0 ? args[0] : ".");
            String pattern = args != null && args.length > 1 ? args[1] : null;
            LOG.info("Processing files in: {} {}", folder, getPatternForLog(pattern));
            FolderReader folderReader = new FolderReader(folder, pattern, Arrays.asList(processor, ProgressLogger.INSTANCE));
            folderReader.processFiles();
        }
    }

    /**
     * A pattern starting with FolderReader.PATTERN_PREFIX is logged without that character, and a
     * blank pattern logs the default patterns.
     */
    private String getPatternForLog(String pattern) {
        if (StringUtils.isNotBlank(pattern)) {
            if (pattern.charAt(0) == FolderReader.PATTERN_PREFIX) {
                return "[" + pattern.substring(1) + "]";
            }
            return "[" + pattern + "]";
        } else {
            return Arrays.toString(FolderReader.DEFAULT_FILE_PATTERN);
        }
    }

    /**
     * A config file takes precedence over the instance option, and it must give non-blank user,
     * password and url settings.
     */
    protected Properties getConnectInfo(OptionsProvider options) throws IOException {
        Properties props = new Properties();
        if (options.hasOption(Options.CONFIG))
        {
            String file = options.getValue(Options.CONFIG);
            if (file == null) {
                throw new IllegalArgumentException("-" + Options.CONFIG.getLongOpt() + " option requires an argument.");
            }
            try (FileInputStream fis = new FileInputStream(file))
            {
                props.load(fis);
            }
            for (String key : Arrays.asList("password", "user", "url"))
            {
                if (StringUtils.isBlank(props.getProperty(key))) {
                    throw new IllegalArgumentException("Configuration file must contain the '" + key + "' setting.");
                }
            }
        }
        else if (options.hasOption(Options.INSTANCE))
        {
            String[] args = options.getValues(Options.INSTANCE);
            // Exactly three values are required, in the order user, password, url.
            if (args.length != 3) {
                throw new IllegalArgumentException(
                        "-" + Options.INSTANCE.getLongOpt() + " option requires 3 arguments but " + args.length + " provided.");
            }
            props.setProperty("user", args[0]);
            props.setProperty("password", args[1]);
            props.setProperty("url", args[2]);
        }
        else
        {
            throw new IllegalArgumentException(
                    "Either -" + Options.INSTANCE.getLongOpt() + " option or -" + Options.CONFIG.getLongOpt() + " option is required.");
        }
        // Both branches guarantee a password value here; a value starting with "??" is treated as
        // encoded and replaced by its decoded form.
        String password = props.getProperty("password");
        if (password.startsWith("??")) {
            props.setProperty("password", Transformation.decodePassword(password));
        }
        return props;
    }

    /**
     * Builds one output per selected option. Single-file and ID-file outputs are opened at once,
     * with the default names query-result.json and query-result-ids.json, and an open failure
     * becomes an IllegalStateException. Folder-based outputs only receive their folder value here.
     */
    protected Collection<SimpleJsonProcessor> getQuerySerializers(OptionsProvider options) {
        Collection<SimpleJsonProcessor> serializers = new ArrayList<>();
        if (options.hasOption(Options.SINGLE_FILE)) {
            String filename = options.getValue(Options.SINGLE_FILE);
            if (filename == null) {
                filename = "query-result.json";
            }
            SingleFileSerializer s = null;
            try {
                s = new SingleFileSerializer(filename, options.hasOption(Options.EXCLUDE_ID));
                s.init();
            } catch (IOException e) {
                throw new IllegalStateException("Could not create output file " + filename, e);
            }
            serializers.add(s);
        }
        if (options.hasOption(Options.ID_FILE)) {
            String filename = options.getValue(Options.ID_FILE);
            if (filename == null) {
                filename = "query-result-ids.json";
            }
            IdFileSerializer s = null;
            try {
                s = new IdFileSerializer(filename);
                s.init();
            } catch (IOException e) {
                throw new IllegalStateException("Could not create output file " + filename, e);
            }
            serializers.add(s);
        }
        if (options.hasOption(Options.MULTIPLE_FILES)) {
            String folder = options.getValue(Options.MULTIPLE_FILES);
            serializers.add(new MultipleJsonFilesSerializer(folder, options.hasOption(Options.EXCLUDE_ID)));
        }
        if (options.hasOption(Options.XML_FILES)) {
            String folder = options.getValue(Options.XML_FILES);
            serializers.add(new XmlPayloadSerializer(folder));
        }
        return serializers;
    }

    /**
     * Joins name and version from the bundled properties; for example, name tool and version 2
     * give "tool V2".
     */
    private static String getApplicationTitle() {
        Properties versionProps = getVersionProperties();
        return versionProps.getProperty("name") + " V" + versionProps.getProperty("version");
    }

    /**
     * The resource is read on the first call only; an IOException is logged and leaves the cached
     * properties empty.
     */
    public static Properties getVersionProperties() {
        if (versionProperties == null) {
            versionProperties = new Properties();
            try (InputStream is = ReplayCommandLine.class.getResourceAsStream("/njams-replay-cli.properties")) {
                versionProperties.load(is);
            } catch (IOException e) {
                LOG.error("Failed to read version propertie.", e);
            }
        }
        return versionProperties;
    }
}
