/*
 * Checks the packaged program from outside. Each test builds a command line, runs the jar with the
 * temporary folder as its working directory, and then checks the exit code, the merged output and
 * any files written there. Three ReplayServerStub servers share the same log data and differ only
 * in version. The version decides the replay path the client must use and whether the client
 * accepts the server at all. The servers record replay requests and scroll durabilities across
 * calls, and this test clears those records before each test.
 */
package com.velvafen.njams.plugin.replay.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ReplayServerStub;

/**
 * One test per job of shared/JOBS.md: each runs target/replay.jar in a process of its own, as a
 * user does, against the server stand-in of stubs/, started here in the test's JVM.
 */
class ReplayJobsIT {

    /**
     * Log IDs that the tests expect in stubs/logs.json. The stub reports each log's "logId" field
     * as the hit's "_id", in data file order, so lists of hits are compared in that order.
     */
    private static final String ID1 = "6f1c2a10-0001-4c1e-9a01-000000000001";
    private static final String ID2 = "6f1c2a10-0002-4c1e-9a01-000000000002";
    private static final String ID3 = "6f1c2a10-0003-4c1e-9a01-000000000003";
    private static final String ID4 = "6f1c2a10-0004-4c1e-9a01-000000000004";
    private static final String ID5 = "6f1c2a10-0005-4c1e-9a01-000000000005";
    /**
     * The only password the three servers accept for user "admin"; the -e tests encrypt it.
     */
    private static final String PASSWORD = "s3cret!";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Static so that one server per version serves every test. 5.1.0 takes replays under
     * /feature/replay and 5.0.3 under /plugin/replay, because the stub compares its version with
     * 5.1.0. The client is expected to refuse 4.4.0.
     */
    private static ReplayServerStub server;
    private static ReplayServerStub server50;
    private static ReplayServerStub server4;

    /**
     * A new folder for each test, used as the program's working directory, so relative names such
     * as "all.json" or "out" resolve inside it.
     */
    @TempDir
    Path dir;

    /** A finished run of the program: its exit code and all that it printed. */
    record Run(int code, String out) {
        /**
         * Collects the log IDs that the program prints for each query hit, in printed order. For
         * example, an output line containing `ElasticQuery - {"_id":"6f1c2a10-0001-…"` adds ID1.
         * Output with no such line gives an empty list.
         */
        List<String> hits() {
            List<String> ids = new ArrayList<>();
            Matcher m = Pattern.compile("ElasticQuery - \\{\"_id\":\"([^\"]+)\"").matcher(out);
            while (m.find()) {
                ids.add(m.group(1));
            }
            return ids;
        }
    }

    @BeforeAll
    static void startServers() throws IOException {
        // Resolved against the test JVM's working directory, not against the temporary folder.
        Path data = Path.of("stubs", "logs.json");
        // Port 0 lets the system choose a free port; url() reads the chosen port back for the
        // command line.
        server = ReplayServerStub.start(0, data, "5.1.0", "admin", PASSWORD);
        server50 = ReplayServerStub.start(0, data, "5.0.3", "admin", PASSWORD);
        server4 = ReplayServerStub.start(0, data, "4.4.0", "admin", PASSWORD);
    }

    @AfterAll
    static void stopServers() {
        server.stop();
        server50.stop();
        server4.stop();
    }

    /**
     * The servers are static, so without this step the exact-list assertions would also see
     * requests from earlier tests.
     */
    @BeforeEach
    void clearReceived() {
        server.received.clear();
        server50.received.clear();
        server.durabilities.clear();
    }

    /**
     * Uses the java executable of the running JVM and an absolute jar path, because the child
     * process works in the temporary folder. target/replay.jar must already exist. Stderr is
     * merged into the output so that assertions see messages from either stream, and all output is
     * read before waitFor so that the child cannot block on a full pipe.
     */
    private Run run(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", new File("target/replay.jar").getAbsolutePath()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), out);
    }

    /** Runs the program logged in to the given server with the plain password. */
    private Run runOn(ReplayServerStub target, String... args) throws IOException, InterruptedException {
        // -i takes the user, the password and the base URL, in that order, ahead of the test's own
        // arguments.
        List<String> all = new ArrayList<>(List.of("-i", "admin", PASSWORD, target.url()));
        all.addAll(Arrays.asList(args));
        return run(all.toArray(new String[0]));
    }

    private JsonNode readJson(String name) throws IOException {
        return MAPPER.readTree(dir.resolve(name).toFile());
    }

    @Test
    void helpShowsEachCategoryUnderTheTitle() throws Exception {
        Run general = run("-?");
        // (?s) lets .* cross line breaks. The title must fill a line of its own, with a three-part
        // version and an optional non-space suffix.
        assertTrue(general.out().matches("(?s).*\nReplay CLI V\\d+\\.\\d+\\.\\d+\\S*\n.*"), general.out());
        // The general help shows the connection options but not the query ones; each category
        // argument narrows or widens the option list.
        assertTrue(general.out().contains("-i,--instance") && !general.out().contains("-qx,--queryXml"));
        Run query = run("-?", "query");
        assertTrue(query.out().contains("-qx,--queryXml") && !query.out().contains("-rf,--replayFolder"));
        Run replay = run("-?", "replay");
        assertTrue(replay.out().contains("-rf,--replayFolder") && !replay.out().contains("-qx,--queryXml"));
        Run all = run("-?", "all");
        assertTrue(all.out().contains("-rf,--replayFolder") && all.out().contains("-qx,--queryXml") && all.out().contains("-i,--instance"));
    }

    @Test
    void encryptedPasswordLogsInWithInstanceAndConfigFile() throws Exception {
        Run encrypt = run("-e", PASSWORD);
        // The echoed arguments must mask the password as *** and never show it in plain text.
        assertTrue(encrypt.out().contains("[-e, ***]") && !encrypt.out().contains(PASSWORD), encrypt.out());
        // The captured token starts with "??", the prefix that Transformation.encodePassword
        // writes.
        Matcher m = Pattern.compile("encrypted password: (\\?\\?\\S+)").matcher(encrypt.out());
        assertTrue(m.find(), encrypt.out());
        String encrypted = m.group(1);

        // The stub compares the plain password, so a successful login shows that the program
        // decrypted the token first.
        Run instance = run("-i", "admin", encrypted, server.url());
        assertEquals(0, instance.code(), instance.out());
        assertTrue(instance.out().contains("Successfully connected admin@"));

        // The same token also works when it comes from a properties file with the keys user,
        // password and url.
        Files.writeString(dir.resolve("c.properties"), "user=admin\npassword=" + encrypted + "\nurl=" + server.url() + "\n");
        Run config = run("-c", "c.properties");
        assertEquals(0, config.code(), config.out());
        assertTrue(config.out().contains("Successfully connected admin@"));
    }

    @Test
    void encryptionOfAnotherPasswordFailsTheLogin() throws Exception {
        // A token that decrypts to "wrong" reaches the stub as "wrong", which the stub rejects
        // with 401 LOGIN_FAILED.
        Matcher m = Pattern.compile("encrypted password: (\\S+)").matcher(run("-e", "wrong").out());
        assertTrue(m.find());
        Run login = run("-i", "admin", m.group(1), server.url());
        // The tests take 255 as the exit code of a failed run.
        assertEquals(255, login.code());
        assertTrue(login.out().contains("LOGIN_FAILED: Wrong user name or password."), login.out());
    }

    @Test
    void connectChecksTheServerAndLogsOut() throws Exception {
        // With no action arguments the program only connects, checks the server, logs out and
        // finishes.
        Run current = runOn(server);
        assertEquals(0, current.code(), current.out());
        assertTrue(current.out().contains("server version 5.1.0") && current.out().contains("Replay feature is ready."));
        assertTrue(current.out().contains("Disconnected from") && current.out().contains("Finished processing."));

        // The stub's plugininfo call returns the server version as currentVersion, so the program
        // is expected to print "Replay V5.0.3 found."
        Run older = runOn(server50);
        assertEquals(0, older.code(), older.out());
        assertTrue(older.out().contains("Replay V5.0.3 found."), older.out());

        Run tooOld = runOn(server4);
        assertEquals(255, tooOld.code());
        assertTrue(tooOld.out().contains("requires nJAMS server 5.0.0 or later"), tooOld.out());
    }

    @Test
    void connectErrorsEndWithTheirMessage() throws Exception {
        // "nope" does not decrypt, so it reaches the stub unchanged and the login fails.
        Run wrong = run("-i", "admin", "nope", server.url());
        assertEquals(255, wrong.code());
        // \w+ covers the eight-character request ID that the stub puts in each error body.
        assertTrue(wrong.out().matches("(?s).*Exception reported by nJAMS server: \\w+ - LOGIN_FAILED: Wrong user name or password\\..*"),
                wrong.out());

        // The file has user and url but no password, which must end the run.
        Files.writeString(dir.resolve("c.properties"), "user=admin\nurl=" + server.url() + "\n");
        Run missing = run("-c", "c.properties");
        assertEquals(255, missing.code());
        assertTrue(missing.out().contains("Configuration file must contain the 'password' setting."), missing.out());

        // Only the message is checked here, not the exit code.
        Run noInstance = run("-q", "-qc");
        assertTrue(noInstance.out().contains("Either -instance option or -config option is required."), noInstance.out());
    }

    @Test
    void countsTheMatchingLogs() throws Exception {
        // An empty query matches every log, and the stub reports the count as the total, so the
        // data holds five logs.
        assertTrue(runOn(server, "-q", "-qc").out().contains("Total hits: 5"));
        // status:3 is an equality term in the stub. -qc counts only, so no hit lines are printed.
        Run errors = runOn(server, "-q", "status:3", "-qc");
        assertTrue(errors.out().contains("Total hits: 2") && errors.hits().isEmpty(), errors.out());
    }

    @Test
    void showsTheLogsInTheTimeRangeOfTheTimezone() throws Exception {
        // The stub reads -sf and -st as local times in the -tz zone and keeps both bounds
        // inclusive. With UTC the window is 2016-01-20T00:00Z to 2016-01-21T00:00Z and yields ID1
        // and ID2. -qp names a field to print, here jobStart.
        Run utc = runOn(server, "-q", "-qd", "-sf", "2016-01-20T00:00:00", "-st", "2016-01-21T00:00:00", "-tz", "UTC",
                "-b", "1", "-qp", "jobStart");
        assertEquals(List.of(ID1, ID2), utc.hits(), utc.out());
        assertTrue(utc.out().contains("\"jobStart\":\"2016-01-20T08:15:00Z\""), utc.out());
        // New York is five hours behind UTC in January, so the same local window becomes 05:00Z to
        // 05:00Z the next day, which adds ID3.
        Run newYork = runOn(server, "-q", "-qd", "-sf", "2016-01-20T00:00:00", "-st", "2016-01-21T00:00:00", "-tz",
                "America/New_York");
        assertEquals(List.of(ID1, ID2, ID3), newYork.hits(), newYork.out());
    }

    @Test
    void showsTheLogsOfStatusFollowUpAndPath() throws Exception {
        // The status filter mixes a name and a number, -sfs 1 asks for open follow-ups, and -sp
        // restricts the domain object path prefix. The stub records the -qh durability on the
        // scroll call and again on scroll-next, so two entries mean one search plus one next-page
        // call.
        Run run = runOn(server, "-q", "-qd", "-sst", "warning,3", "-sfs", "1", "-sp", "DO", "Domain1", "-qh", "2m");
        assertEquals(List.of(ID2), run.hits(), run.out());
        assertEquals(List.of("2m", "2m"), server.durabilities);
        // Status names are not case-sensitive and "|" also separates them. The stub accepts only
        // "DO" as the object type, so lowercase "do" must reach it uppercased.
        assertEquals(List.of(ID3, ID4), runOn(server, "-q", "-qd", "-sst", "WARNING|error", "-sp", "do", ">Domain2").hits());
        Run badType = runOn(server, "-q", "-qd", "-sp", "XX", "Domain1");
        assertTrue(badType.out().contains("Invalid object type XX for searchPath parameter."), badType.out());
        // No log matches, and the stub answers the search with 204 and no body, which the program
        // reports as no hits.
        assertTrue(runOn(server, "-q", "duration:>99999", "-qd").out().contains("No hits."));
    }

    @Test
    void writesTheResultsIntoOneJsonFile() throws Exception {
        // -qf writes all hits as one JSON array. duration:>=3000 yields three logs, and ID2 comes
        // first with its path and start data.
        runOn(server, "-q", "duration:>=3000", "-qf", "all.json");
        JsonNode all = readJson("all.json");
        assertEquals(3, all.size());
        assertEquals(ID2, all.get(0).get("_id").asText());
        assertEquals(">Domain1>Orders>ProcessOrder.process>", all.get(0).get("path").asText());
        assertTrue(all.get(0).get("startData").asText().contains("<order id=\"1002\">"));

        // Without a file name, -qf writes query-result.json, and -xi leaves out each hit's _id.
        runOn(server, "-q", "duration:>=3000", "-qf", "-xi");
        JsonNode withoutId = readJson("query-result.json");
        assertEquals(3, withoutId.size());
        assertFalse(withoutId.get(0).has("_id"));

        // The query matches nothing, so the failure must come from creating the file, not from
        // writing hits.
        Run noFolder = runOn(server, "-q", "duration:>99999", "-qf", "nowhere/all.json");
        assertEquals(255, noFolder.code());
        assertTrue(noFolder.out().contains("Could not create output file nowhere/all.json"), noFolder.out());
    }

    @Test
    void writesTheResultIdsIntoOneJsonFile() throws Exception {
        // -qi writes just the IDs; status:1 matches ID1 and ID5, in that order.
        runOn(server, "-q", "status:1", "-qi", "ids.json");
        assertEquals(MAPPER.readTree("[\"" + ID1 + "\",\"" + ID5 + "\"]"), readJson("ids.json"));

        Run noFolder = runOn(server, "-q", "status:1", "-qi", "nowhere/ids.json");
        assertEquals(255, noFolder.code());
        // The run must fail on the file before it reports a total, and not through a
        // NullPointerException.
        assertFalse(noFolder.out().contains("NullPointerException") || noFolder.out().contains("Total hits"), noFolder.out());
    }

    @Test
    void writesEachResultIntoItsOwnJsonFile() throws Exception {
        // -qm needs an existing folder and writes one file per hit, named after its ID.
        Files.createDirectory(dir.resolve("out"));
        runOn(server, "-q", "status:1", "-qm", "out", "-xi");
        JsonNode one = readJson("out/" + ID1 + ".json");
        assertFalse(one.has("_id"));
        assertEquals(">Domain1>Orders>ProcessOrder.process>", one.get("path").asText());
        assertTrue(Files.exists(dir.resolve("out/" + ID5 + ".json")));

        Run missing = runOn(server, "-q", "status:1", "-qm", "nowhere");
        assertEquals(255, missing.code());
        assertTrue(missing.out().contains("Folder does not exist:"), missing.out());
    }

    @Test
    void writesEachResultsStartDataIntoItsOwnXmlFile() throws Exception {
        // Only ID2 and ID4 have status 3. ID2's start data is written as is, while ID4 has none,
        // so it gets a warning and no file.
        Files.createDirectory(dir.resolve("xml"));
        Run run = runOn(server, "-q", "status:3", "-qx", "xml");
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<order id=\"1002\"><item>Lamp</item></order>",
                Files.readString(dir.resolve("xml/" + ID2 + ".xml")));
        assertFalse(Files.exists(dir.resolve("xml/" + ID4 + ".xml")));
        assertTrue(run.out().contains("No start data for " + ID4), run.out());
    }

    @Test
    void replaysTheQueryResultsWithTheirOptions() throws Exception {
        // The stylesheet wraps the start data's root element in a <changed> element, which lets
        // the test see that it was applied.
        Files.writeString(dir.resolve("t.xsl"), "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:template match=\"/\"><changed><xsl:copy-of select=\"*\"/></changed></xsl:template></xsl:stylesheet>");
        // -um rewrites the path with a regex: >Domain1>Orders>ProcessOrder.process> becomes
        // >Env1>Orders>ProcessOrder.process>. The test and deep trace flags must reach the
        // request, and res.json keeps one answer per log, with resultCode 0 for a log the stub
        // knows.
        Run run = runOn(server, "-q", "status:3", "-r", "-rr", "res.json", "-rd", "-t", "-x", "t.xsl", "-um", "^>Domain(\\d)=>Env$1",
                "-b", "1");
        assertTrue(run.out().contains("2 replay requests successful") && run.out().contains("2 replay requests total"), run.out());
        assertEquals(2, server.received.size());
        String first = server.received.get(0);
        assertTrue(first.startsWith("replay request: logId=" + ID2 + " domainObject=>Env1>Orders>ProcessOrder.process> test=true deepTrace=true"), first);
        assertTrue(first.contains("<changed><order id=\"1002\">"), first);
        JsonNode results = readJson("res.json");
        assertEquals(2, results.size());
        assertEquals(ID2, results.get(0).get("logId").asText());
        assertEquals(0, results.get(0).get("resultCode").asInt());
    }

    @Test
    void dryRunSendsNoReplayRequest() throws Exception {
        // In a dry run the results are still queried, but no replay request is counted or sent.
        Run query = runOn(server, "-q", "status:3", "-r", "-d");
        assertEquals(0, query.code(), query.out());
        assertTrue(query.out().contains("Replay dry-run only!") && query.out().contains("0 replay requests total"), query.out());
        Run id = runOn(server, "-ri", ID1, "-d");
        assertEquals(0, id.code(), id.out());
        // The received list is cleared before each test, so this covers both dry runs.
        assertTrue(server.received.isEmpty(), server.received.toString());
    }

    @Test
    void replaysOneLogId() throws Exception {
        Run run = runOn(server, "-ri", ID1);
        assertTrue(run.out().contains("1 replay requests successful"), run.out());
        // A bare ID is sent with no domain object and no start data.
        assertEquals(List.of("replay request: logId=" + ID1 + " domainObject=null test=false deepTrace=false startData=null"), server.received);

        // The stub knows neither this ID nor any start data, so it answers with resultCode 404,
        // which the program counts as a failed replay.
        Run unknown = runOn(server, "-ri", "unknown-id");
        assertTrue(unknown.out().contains("Replay failed unknown-id -> 404: Log ID not found: unknown-id"), unknown.out());
        assertTrue(unknown.out().contains("1 replay requests failed"));
    }

    @Test
    void replaysFromEachKindOfFile() throws Exception {
        // Each kind of file tested here: an ID array, an array of logs whose _source.path becomes
        // the domain object, a single log object, and an XML file.
        Files.writeString(dir.resolve("ids.json"), "[\"" + ID1 + "\", \"" + ID2 + "\"]");
        assertTrue(runOn(server, "-ri", "ids.json").out().contains("2 replay requests successful"));
        Files.writeString(dir.resolve("logs.json"), "[{\"_id\":\"" + ID3 + "\",\"_source\":{\"path\":\">Domain2>\"}}]");
        runOn(server, "-ri", "logs.json");
        Files.writeString(dir.resolve("one.json"), "{\"_id\":\"" + ID4 + "\"}");
        runOn(server, "-ri", "one.json");
        Files.writeString(dir.resolve("new-log.xml"), "<?xml version=\"1.0\"?>\n<order id=\"7\"/>");
        Run xml = runOn(server, "-ri", "new-log.xml");
        assertTrue(xml.out().contains("1 replay requests successful"), xml.out());
        // The XML file's base name "new-log" becomes the log ID and its content the start data.
        // The stub joins lines with a space and accepts the request because the start data is not
        // blank.
        assertEquals(List.of(
                "replay request: logId=" + ID1 + " domainObject=null test=false deepTrace=false startData=null",
                "replay request: logId=" + ID2 + " domainObject=null test=false deepTrace=false startData=null",
                "replay request: logId=" + ID3 + " domainObject=>Domain2> test=false deepTrace=false startData=null",
                "replay request: logId=" + ID4 + " domainObject=null test=false deepTrace=false startData=null",
                "replay request: logId=new-log domainObject=null test=false deepTrace=false startData=<?xml version=\"1.0\"?> <order id=\"7\"/>"),
                server.received);
    }

    @Test
    void replaysTheFilesOfAFolder() throws Exception {
        // notes.txt is skipped, so only ID1 from the XML file and ID2 from ids.json are replayed.
        Path folder = Files.createDirectory(dir.resolve("in"));
        Files.writeString(folder.resolve(ID1 + ".xml"), "<?xml version=\"1.0\"?>\n<a/>");
        Files.writeString(folder.resolve("ids.json"), "[\"" + ID2 + "\"]");
        Files.writeString(folder.resolve("notes.txt"), ID3);
        Run all = runOn(server, "-rf", "in");
        assertTrue(all.out().contains("2 replay requests successful"), all.out());
        assertEquals(2, server.received.size());

        server.received.clear();
        // A pattern needs the % prefix; "%*.XML" still picks ID1.xml, so the match ignores case.
        Run pattern = runOn(server, "-rf", "in", "%*.XML");
        assertTrue(pattern.out().contains("1 replay requests successful"), pattern.out());
        assertEquals(List.of("replay request: logId=" + ID1 + " domainObject=null test=false deepTrace=false startData=<?xml version=\"1.0\"?> <a/>"),
                server.received);

        Run bad = runOn(server, "-rf", "in", "*.xml");
        assertTrue(bad.out().contains("File name pattern must start with prefix character '%'"), bad.out());
    }

    @Test
    void olderServerTakesReplaysOnItsPluginPath() throws Exception {
        // The 5.0.3 server takes multireplay only under /plugin/replay, so success there shows
        // that the program chose the older path, and the 5.1.0 server received nothing.
        Run run = runOn(server50, "-q", "status:1", "-r");
        assertEquals(0, run.code(), run.out());
        assertTrue(run.out().contains("2 replay requests successful"), run.out());
        assertEquals(2, server50.received.size());
        assertTrue(server.received.isEmpty());
    }
}
