/*
 * Collects the option definitions into per-category Commons CLI option sets, parses the program
 * arguments once, and answers queries on the result. Options' static initializers call addOption
 * and createGroup, filling the static category map and group list. init(args) then builds the
 * single parsed instance, which getInstance returns afterwards. init must come before getInstance
 * and may run once. printHelp reads the same category map to print usage for one category.
 */
package com.velvafen.njams.plugin.replay.cmd.cli;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.ParseException;

/**
 * Offers shared methods to handle options easily
 */
public class OptionsProvider {

    /**
     * Options registers only under GENERAL, QUERY and REPLAY; addOption fills ALL itself, so ALL
     * holds every option registered under the others.
     */
    public enum OptionCategory {
        GENERAL, QUERY, REPLAY, ALL
    }

    /**
     * Filled lazily by addOption; a category has no entry until its first option arrives.
     */
    private static final Map<OptionCategory, org.apache.commons.cli.Options> categorizedOptions = new HashMap<>();

    private final static String USAGE = "java -jar replay.jar";

    private static final String SSL = "\nUsing https (SSL) with custom truststore\n========================================\n"
        + "If you need to use a custom truststore for SSL connection, add the following options as Java system properties to the command line.\n"
        + " -Djavax.net.ssl.trustStore=<path_to_my_truststore>\n"
        + " -Djavax.net.ssl.trustStorePassword=<truststore_password>\n";

    private static final String FOOTER = SSL + "\nExamples\n========\n"
        + "java -jar replay.jar --instance admin admin http://localhost:8080/njams -q logId:01e52bc3-81c2-1df3-ab0c-83a595927c92 -r -rr response.json\n"
        + "  (Query a certain entry by log ID and replay this ID instantly. Write result into response.json)\n"
        + "java -jar replay.jar -i admin admin http://localhost:8080/njams -q -sf 2016-01-20T00:00:00 -sst WARNING,ERROR -qi replay-ids.json\n"
        + "  (Query all processes since 2016-01-20 with status error or warning and write their IDs into replay-ids.json)\n"
        + "java -Djavax.net.ssl.trustStore=/home/user/my_truststore.jks -Djavax.net.ssl.trustStorePassword=secret123 \\\n"
        + "     -jar replay.jar -i admin admin https://localhost:8443/njams -q -qc -sst ERROR\n"
        + "  (Use a https connection with custom truststore for counting all processes with status error)";

    /**
     * The parsed singleton, set only by init(args).
     */
    private static OptionsProvider me = null;

    private final CommandLine cmd;

    /**
     * Appended to by createGroup and handed to the parser in the parsing constructor.
     */
    private static Collection<OptionGroup> groups = new ArrayList<>();

    /**
     * Parses an empty option set with no arguments, so hasOption is false and getValue null for
     * every option; it does not set the singleton.
     */
    public OptionsProvider() throws ParseException {
        cmd = new DefaultParser().parse(new org.apache.commons.cli.Options(), new String[0]);
    }

    protected OptionsProvider(String[] args) throws ParseException {
        // The category map is filled only by Options' static initialization; without this call the
        // ALL entry could be missing and the lookup below would return null.
        Options.init(); // Make sure static options are initialized and registered
        org.apache.commons.cli.Options options = categorizedOptions.get(OptionCategory.ALL);
        // Attaching the groups to the ALL set is what makes the parser enforce that only one
        // option per group is used.
        groups.forEach(options::addOptionGroup);
        cmd = new DefaultParser().parse(options, args);
    }

    /**
     * Throws until init(args) has succeeded.
     */
    public static final OptionsProvider getInstance() {
        if (me == null) {
            throw new IllegalStateException("Options not initialized.");
        }
        return me;
    }

    /**
     * Example: BATCH_SIZE under GENERAL creates the GENERAL set if absent and adds the option,
     * then the recursive call adds it to ALL and stops there because its category is ALL.
     * Returning the option lets it initialize a field directly.
     */
    public static Option addOption(OptionCategory category, Option option) {
        org.apache.commons.cli.Options catOptions = categorizedOptions.get(category);
        if (catOptions == null) {
            catOptions = new org.apache.commons.cli.Options();
            categorizedOptions.put(category, catOptions);
        }
        catOptions.addOption(option);

        if (category != OptionCategory.ALL) {
            // Recursively register the options for category ALL
            addOption(OptionCategory.ALL, option);
        }

        return option;
    }

    /**
     * Each call makes one group from its arguments; the group takes effect only when the parsing
     * constructor adds it.
     */
    public static void createGroup(Option... groupedOptions) {
        final OptionGroup group = new OptionGroup();
        Arrays.stream(groupedOptions).forEach(group::addOption);
        groups.add(group);
    }

    /**
     * Prints usage for one category at a width of 200 characters, with the title framed by blank
     * lines and the shared footer; the true argument makes the formatter generate the usage line
     * from that category's options.
     */
    public void printHelp(String title, OptionCategory category) {
        org.apache.commons.cli.Options group = categorizedOptions.get(category);
        final HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(200);// NOSONAR
        formatter.printHelp(USAGE, "\n" + title + "\n", group, FOOTER, true);
    }

    /**
     * Initialize Options.
     *
     * @param args main(String args[]);
     * @return an instance of the OptionsProvider class with parsed arguments
     * @throws ParseException if the arguments cannot be parsed
     */
    public static OptionsProvider init(String[] args) throws ParseException {
        // Rejects a second call, so the arguments are parsed and the groups attached once.
        if (me != null) {
            throw new IllegalStateException("Options already initialized.");
        }
        me = new OptionsProvider(args);
        return me;
    }

    public boolean hasOption(Option option) {
        // Looks up by short name, e.g. "qc" for COUNT; an option given by its long name on the
        // command line matches too.
        return cmd.hasOption(option.getOpt());
    }

    public boolean hasAnyOption(Option... anyOption) {
        return Arrays.stream(anyOption).anyMatch(this::hasOption);
    }

    public String getValue(Option option) {
        // Returns the first value, or null when the option is absent or given without a value.
        return cmd.getOptionValue(option.getOpt());
    }

    public String[] getValues(Option option) {
        // Returns all values, e.g. three for INSTANCE, or null when the option is absent.
        return cmd.getOptionValues(option.getOpt());
    }
}
