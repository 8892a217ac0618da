/*
 * Declares every command-line option of the replay tool as a shared constant, split into general,
 * query and replay sections. Each constant is built with the Apache Commons CLI builder and passed
 * through OptionsProvider.addOption. That call files the option under its category and under ALL,
 * then returns the same object, so defining a field also registers it. Two static blocks put
 * selected options into groups of alternatives. None of this happens until the class is
 * initialized, which init forces.
 */
package com.velvafen.njams.plugin.replay.cmd.cli;

import java.util.TimeZone;

import org.apache.commons.cli.Option;

/**
 * Every member is static, so the option objects are created and registered once, when the class is
 * first initialized; field initializers and static blocks run top to bottom in source order.
 */
public class Options {

    /**
     * Only quoted in the batch-size help text here; the option itself carries a string argument.
     */
    public static final int DEFAULT_BATCH_SIZE = 100;

    /**
     * Takes one argument, read back as a string through OptionsProvider.getValue, e.g. -b 250
     * yields "250".
     */
    public static final Option BATCH_SIZE = OptionsProvider
            .addOption(OptionsProvider.OptionCategory.GENERAL, Option.builder("b").longOpt("batchSize").hasArg()
                    .argName("batchSize").desc("Specifies replay batch size. Defaults to "+DEFAULT_BATCH_SIZE).build());

    public static final Option CONFIG = OptionsProvider.addOption(OptionsProvider.OptionCategory.GENERAL,
            Option.builder("c").longOpt("config").numberOfArgs(1).hasArg().argName("configFile")
                    .desc("config file for connection parameters").build());

    /**
     * One argument holding the plain password to encrypt.
     */
    public static final Option ENCRYPT = OptionsProvider.addOption(OptionsProvider.OptionCategory.GENERAL,
            Option.builder("e").longOpt("encrypt").numberOfArgs(1).hasArg().argName("password")
                    .desc("encrypts the given password").build());

    /**
     * optionalArg with one argument lets -? stand alone or take a topic, e.g. -? replay; getValue
     * then returns null or "replay".
     */
    public static final Option HELP = OptionsProvider.addOption(OptionsProvider.OptionCategory.GENERAL,
            Option.builder("?").longOpt("help").numberOfArgs(1).optionalArg(true).argName("query|replay|all")
                    .desc("displays the help, use \"-? query\" or \"-? replay\""
                            + " or \"-? all\" for more detailed information")
                    .build());

    public static final Option INSTANCE = OptionsProvider.addOption(OptionsProvider.OptionCategory.GENERAL,
            Option.builder("i").longOpt("instance").numberOfArgs(3).argName("user pwd url")
                    .desc("connection parameter to connect to an instance"
                            + " <user> <password> <instanceURL>"
                            + " sample: -i user1 password1! http://localhost:8080/njams")
                    .build());

    static {
        // Must follow the four fields it names, since static code runs in source order and an
        // earlier block would see null. Commons CLI rejects a command line that uses two options
        // of one group, so -i and -c cannot be combined. The group is only stored here; the
        // parsing constructor in OptionsProvider attaches it to the parser.
        OptionsProvider.createGroup(INSTANCE, CONFIG, ENCRYPT, HELP);
    }

    //
    // Query Options
    //

    public static final Option QUERY = OptionsProvider.addOption(OptionsProvider.OptionCategory.QUERY,
            Option.builder("q").longOpt("query").optionalArg(true).numberOfArgs(1).argName("[query]")
                    .desc("execute query with optional query string; used in combination with other query args\n"
                            + "e.g.,: -q duration:>123")
                    .build());

    /**
     * Plain flag with no argument, so only hasOption is meaningful for it.
     */
    public static final Option COUNT = OptionsProvider.addOption(OptionsProvider.OptionCategory.QUERY,
            Option.builder("qc").longOpt("queryCount").desc("count only; do not get query results").build());

    public static final Option DISPLAY = OptionsProvider.addOption(OptionsProvider.OptionCategory.QUERY,
            Option.builder("qd").longOpt("queryDisplay").desc("show matching entries").build());

    /**
     * One argument kept as text, e.g. "1m"; nothing here interprets the duration.
     */
    public static final Option DURABILITY = OptionsProvider.addOption(OptionsProvider.OptionCategory.QUERY,
            Option.builder("qh").longOpt("queryHold").hasArg().numberOfArgs(1).argName("durability")
                    .desc("query (cursor-) durability, e.g., -qh 1m").build());

    /**
     * The whole comma-separated list arrives as one value; splitting it is left to the reader.
     */
    public static final Option FIELDS = OptionsProvider.addOption(OptionsProvider.OptionCategory.QUERY,
            Option.builder("qp").longOpt("queryProperties").numberOfArgs(1).hasArg().argName("propertyNames")
                    .desc("comma spearated list of property names (fields) to be returned additionally").build());

    /**
     * optionalArg means -qi alone gives hasOption true and getValue null, while -qi ids.json gives
     * "ids.json".
     */
    public static final Option ID_FILE = OptionsProvider.addOption(OptionsProvider.OptionCategory.QUERY,
            Option.builder("qi").longOpt("queryId").optionalArg(true).numberOfArgs(1).argName("[filename]")
                    .desc("dump all matching LogIds into a JSON file").build());

    public static final Option MULTIPLE_FILES = OptionsProvider.addOption(OptionsProvider.OptionCategory.QUERY,
            Option.builder("qm").longOpt("queryMultiFiles").optionalArg(true).numberOfArgs(1).argName("[folder]")
                    .desc("write each query result into a separate JSON file").build());

    public static final Option SINGLE_FILE = OptionsProvider.addOption(OptionsProvider.OptionCategory.QUERY,
            Option.builder("qf").longOpt("queryFile").optionalArg(true).numberOfArgs(1).argName("[filename]")
                    .desc("write all query results into a single JSON file").build());

    public static final Option XML_FILES = OptionsProvider.addOption(OptionsProvider.OptionCategory.QUERY,
            Option.builder("qx").longOpt("queryXml").optionalArg(true).numberOfArgs(1).argName("[folder]")
                    .desc("write start-data for each query result into a separate XML file").build());

    /**
     * The comma-separated statuses arrive as one string, e.g. "OPEN,COMPLETE".
     */
    public static final Option SEARCH_FOLLOW_UP = OptionsProvider.addOption(OptionsProvider.OptionCategory.QUERY,
            Option.builder("sfs").longOpt("searchFollowUp").hasArg().argName("OPEN|COMPLETE or 1|2")
                    .desc("search follow-up status; comma separated").build());

    public static final Option SEARCH_FROM = OptionsProvider.addOption(OptionsProvider.OptionCategory.QUERY,
            Option.builder("sf").longOpt("searchFrom").hasArg().argName("startTime")
                    .desc("search start time, e.g., -sf 2016-01-31T23:00:00").build());

    /**
     * Two values: for -sp DO ">Domain1", getValues returns {"DO", ">Domain1"}; the quotes keep the
     * shell from treating > as redirection.
     */
    public static final Option SEARCH_PATH = OptionsProvider.addOption(OptionsProvider.OptionCategory.QUERY,
            Option.builder("sp").longOpt("searchPath").numberOfArgs(2).argName("DO|BS|BO >pathPrefix")
                    .desc("search path; e.g., -sp DO \">Domain1\"").build());

    public static final Option SEARCH_STATUS = OptionsProvider.addOption(OptionsProvider.OptionCategory.QUERY,
            Option.builder("sst").longOpt("searchStatus").hasArg().argName("SUCCESS|WARNING|ERROR or 1|2|3")
                    .desc("search status; comma separated").build());

    public static final Option SEARCH_TO = OptionsProvider.addOption(OptionsProvider.OptionCategory.QUERY,
            Option.builder("st").longOpt("searchTo").hasArg().argName("endTime")
                    .desc("search end time, e.g., -st 2016-01-31T23:59:00").build());

    /**
     * The description is built once, at class initialization, from the JVM default zone ID, so
     * help shows the default in force at that moment.
     */
    public static final Option TIMEZONE = OptionsProvider.addOption(OptionsProvider.OptionCategory.QUERY,
            Option.builder("tz").longOpt("timezone").hasArg().argName("timezone")
                    .desc("timezone or offset to be used for queries; " + "defaults to local ("
                            + TimeZone.getDefault().getID() + ")\n" + "e.g., -tz UTC")
                    .build());

    /**
     * Explicitly a flag; its description limits it to JSON exports made with -qf or -qm.
     */
    public static final Option EXCLUDE_ID = OptionsProvider.addOption(OptionsProvider.OptionCategory.QUERY, Option.builder("xi").longOpt("excludeId")
            .hasArg(false).desc("Exclude the (log-) ID from JSON export files. Applies to exporting JSON documents only (options -qf or -qm).").build());



    //
    // Replay Options
    //

    public static final Option DRY_RUN = OptionsProvider.addOption(OptionsProvider.OptionCategory.REPLAY,
            Option.builder("d").longOpt("dryRun").desc("do not send replay requests to nJAMS").build());

    /**
     * Flag with no argument; per its description it acts on the query result, so it goes with -q.
     */
    public static final Option REPLAY = OptionsProvider.addOption(OptionsProvider.OptionCategory.REPLAY,
            Option.builder("r").longOpt("replay").desc("instant replay of query result; use together with -q").build());

    public static final Option REPLAY_DEEPTRACE = OptionsProvider.addOption(OptionsProvider.OptionCategory.REPLAY,
            Option.builder("rd").longOpt("replayDeepTrace").desc("set deep-trace on").build());

    /**
     * optionalArg with two arguments accepts up to two values, so getValues may hold the folder
     * alone or the folder and a name pattern.
     */
    public static final Option REPLAY_FOLDER = OptionsProvider.addOption(OptionsProvider.OptionCategory.REPLAY,
            Option.builder("rf").longOpt("replayFolder").optionalArg(true).numberOfArgs(2)
                    .argName("folder [%name-pattern]").desc("replay all files in a folder, e.g., -rf /home/user/ %*.json")
                    .build());

    public static final Option REPLAY_RESULT = OptionsProvider.addOption(OptionsProvider.OptionCategory.REPLAY,
            Option.builder("rr").longOpt("replayResult").optionalArg(true).numberOfArgs(1).argName("[filename]")
                    .desc("write replay results into file").build());

    /**
     * One value which the description allows to be either a log ID or a file name.
     */
    public static final Option REPLAY_ID = OptionsProvider.addOption(OptionsProvider.OptionCategory.REPLAY,
            Option.builder("ri").longOpt("replayId").hasArg().argName("logId|file").desc("replay the given LogId or file").build());

    /**
     * The whole "regex=replacement" pair arrives as a single value.
     */
    public static final Option PATH_MODIFIER = OptionsProvider.addOption(OptionsProvider.OptionCategory.REPLAY,
            Option.builder("um").longOpt("uriMap").hasArg().argName("regex=replacement")
                    .desc("modify the path (URI) before replay").build());

    public static final Option TEST_ONLY = OptionsProvider.addOption(OptionsProvider.OptionCategory.REPLAY,
            Option.builder("t").longOpt("test").desc("send test-replay request instead of real replay command").build());

    /**
     * One argument naming the XSL file to apply.
     */
    public static final Option XSLT = OptionsProvider.addOption(OptionsProvider.OptionCategory.REPLAY,
            Option.builder("x").longOpt("xslt").hasArg().argName("xsltFile")
                    .desc("apply XSL transformation on start data before replay").build());

    static {
        // Declared after every field it names. Makes -q, -ri and -rf alternatives: only one of the
        // three may appear on a command line.
        OptionsProvider.createGroup(QUERY, REPLAY_ID, REPLAY_FOLDER, ENCRYPT, HELP);
    }

    /**
     * Empty on purpose: calling any static method forces class initialization under the Java
     * rules, which runs every field initializer and both static blocks. After the first call
     * nothing more happens.
     */
    public static void init() {
        // Calling this triggers the static initialization of all option definitions
    }

    /**
     * Private, so the class only serves its static constants.
     */
    private Options() {
    }

}
