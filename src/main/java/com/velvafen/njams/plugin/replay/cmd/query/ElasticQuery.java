/*
 * Turns command-line options into one scroll search request, posts it to /search/scroll, then
 * keeps posting the returned scroll id to /search/scroll/next until a page comes back with no
 * hits. The constructor reads the options, may register a logging output, and builds the
 * ScrollRequest once; executeSearch reuses that request for every page. createResultJson reshapes
 * each hit into a flat object with its id, its source and the first value of each requested field,
 * and every registered SimpleJsonProcessor receives that object. An output must be added before
 * executeSearch runs to see any hit, and the finally block deletes the server scroll once an id
 * was received.
 */
package com.velvafen.njams.plugin.replay.cmd.query;

import com.velvafen.njams.plugin.replay.cmd.ProgressLogger;
import com.velvafen.njams.plugin.replay.cmd.SimpleJsonProcessor;
import com.velvafen.njams.plugin.replay.cmd.cli.Options;
import com.velvafen.njams.plugin.replay.cmd.cli.OptionsProvider;
import com.velvafen.njams.plugin.replay.cmd.rest.ClientFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Runs a scroll search on the server and passes each hit to the registered outputs. */
public class ElasticQuery {

    private static final Logger LOG = LoggerFactory.getLogger(ElasticQuery.class);

    /**
     * Splits comma- or pipe-separated option lists, so "success|error" and "success,error" give
     * the same two entries.
     */
    private static final String LIST_SPLIT_REGEX = "[,|]";
    /**
     * Server-side name of the start data field; a user's startData is mapped to it in
     * resolveFields and mapped back in createResultJson.
     */
    private static final String ACTIVITIES_START_DATA = "activities.startData";
    private static final String FIELDS = "fields";
    private static final String SCROLL_ID = "_scroll_id";
    private static final String HITS = "hits";
    public static final String ID = "_id";
    public static final String PATH = "path";
    public static final String ACTIVITIES = "activities";
    public static final String SOURCE = "_source";
    public static final String START_DATA = "startData";

    private final OptionsProvider options;
    private final WebTarget webTarget;
    private final ScrollRequest request;
    /**
     * Sent as the request's page size; the batch-size option replaces it, and count mode forces it
     * to 0.
     */
    private int batchSize = Options.DEFAULT_BATCH_SIZE;
    /**
     * Scroll keep-alive used when no durability option is given, and always sent with the delete
     * call.
     */
    private static final String DEFAULT_DURABILITY = "1m";

    /**
     * Every hit's result object goes to each of these in the order they were added.
     */
    private Collection<SimpleJsonProcessor> outputs = new ArrayList<>();

    /**
     * construct the request object based on the provided options.
     *
     * @param options
     *            the provided options map
     * @param webTarget
     *            the {@link WebTarget}
     */
    public ElasticQuery(final OptionsProvider options, final WebTarget webTarget) {
        this.options = options;
        this.webTarget = webTarget;

        // change the batch size for count
        if (StringUtils.isNoneBlank(options.getValue(Options.BATCH_SIZE))) {
            // A non-numeric value makes parseInt throw NumberFormatException, so construction
            // fails before any request is built.
            batchSize = Integer.parseInt(options.getValue(Options.BATCH_SIZE));
        }
        // Count mode overrides any batch size: size 0 asks for no hits per page, and executeSearch
        // returns right after logging the total.
        if (options.hasOption(Options.COUNT)) {
            batchSize = 0;
            LOG.info("Count only.");
        }
        // Display logs each result at info level; otherwise a debug logger is added only when
        // debug is enabled, so with neither the list stays empty until a caller adds an output.
        if (options.hasOption(Options.DISPLAY)) {
            addSerializer(j -> LOG.info(j.toString()));
        } else if (LOG.isDebugEnabled()) {
            addSerializer(j -> LOG.debug(j.toString()));
        }
        LOG.debug("Query batch size {}", batchSize);
        // Built last because buildSearchRequest and resolveFields read batchSize and the options
        // checked above.
        request = buildSearchRequest();
    }

    /**
     * Appends an output; an IOException from one output is logged and the outputs after it still
     * get the hit.
     */
    public void addSerializer(SimpleJsonProcessor serializer) {
        outputs.add(serializer);
    }

    /**
     * All four use flags start false here and each is set true only when its option is present,
     * overriding ScrollRequest's defaults of true.
     */
    private ScrollRequest buildSearchRequest() {
        final ScrollRequest scroll = new ScrollRequest();
        scroll.setFields(resolveFields());
        scroll.setSize(batchSize);
        scroll.setStart(0);
        scroll.setUseFollowUpStatus(false);
        scroll.setUsePath(false);
        scroll.setUseStatus(false);
        scroll.setUseTimestamps(false);

        if (options.hasOption(Options.DURABILITY)) {
            scroll.setDurability(options.getValue(Options.DURABILITY));
        } else {
            scroll.setDurability(DEFAULT_DURABILITY);
        }
        // The search path option takes an object type (DO, BO or BS, any case) and a path that
        // gets a leading '>' when missing; e.g. "bo" and "a>b" give type BO and path ">a>b".
        // Without the option the search uses type DO and root path ">".
        if (options.hasOption(Options.SEARCH_PATH)) {
            scroll.setUsePath(true);
            final String[] args = options.getValues(Options.SEARCH_PATH);
            if (!Arrays.asList("DO", "BO", "BS").contains(args[0].toUpperCase())) {
                throw new IllegalArgumentException("Invalid object type " + args[0] + " for "
                        + Options.SEARCH_PATH.getLongOpt() + " parameter.");
            }
            scroll.setMainObjectType(args[0].toUpperCase());
            String path = args[1].trim();
            if (path.charAt(0) != '>') {
                path = ">" + path;
            }
            scroll.setPath(path);
        } else {
            scroll.setMainObjectType("DO");
            scroll.setPath(">");
        }
        if (options.hasOption(Options.QUERY)) {
            scroll.setQueryString(options.getValue(Options.QUERY));
        }
        if (options.hasOption(Options.SEARCH_FROM)) {
            scroll.setUseTimestamps(true);
            // Backslashes are stripped so escaped colons still parse; the rest must be an ISO
            // local date-time or LocalDateTime.parse throws DateTimeParseException.
            final String arg = options.getValue(Options.SEARCH_FROM).replace("\\", "");
            final LocalDateTime dt = LocalDateTime.parse(arg);
            // Both the lower and the upper bound apply to the process start field.
            final SearchFieldWithTimestamp from = new SearchFieldWithTimestamp(SearchField.PROCESS_START, dt);
            scroll.setFrom(from);
        }
        if (options.hasOption(Options.SEARCH_TO)) {
            scroll.setUseTimestamps(true);
            final String arg = options.getValue(Options.SEARCH_TO).replace("\\", "");
            final LocalDateTime dt = LocalDateTime.parse(arg);
            final SearchFieldWithTimestamp to = new SearchFieldWithTimestamp(SearchField.PROCESS_START, dt);
            scroll.setTo(to);
        }
        if (options.hasOption(Options.TIMEZONE)) {
            scroll.setTimezone(options.getValue(Options.TIMEZONE));
        } else {
            // Without the timezone option the JVM's default zone id is sent instead of
            // ScrollRequest's UTC default.
            scroll.setTimezone(TimeZone.getDefault().getID());
        }
        // Each status matches by name or by number, so "error,1" sets error and success while
        // warning stays false.
        if (options.hasOption(Options.SEARCH_STATUS)) {
            scroll.setUseStatus(true);
            if (hasOption(options.getValue(Options.SEARCH_STATUS), "success", 1)) {
                scroll.setSuccess(true);
            }
            if (hasOption(options.getValue(Options.SEARCH_STATUS), "warning", 2)) {
                scroll.setWarning(true);
            }
            if (hasOption(options.getValue(Options.SEARCH_STATUS), "error", 3)) {
                scroll.setError(true);
            }
        }
        // Follow-up states match the same way, with open as 1 and complete as 2.
        if (options.hasOption(Options.SEARCH_FOLLOW_UP)) {
            scroll.setUseFollowUpStatus(true);
            if (hasOption(options.getValue(Options.SEARCH_FOLLOW_UP), "open", 1)) {
                scroll.setFollowUpOpen(true);
            }
            if (hasOption(options.getValue(Options.SEARCH_FOLLOW_UP), "complete", 2)) {
                scroll.setFollowUpComplete(true);
            }
        }
        LOG.debug("Search request {}", scroll);
        return scroll;
    }

    /**
     * True when any trimmed entry equals the name ignoring case or equals the ordinal as text;
     * e.g. " Warning | x" splits into " Warning " and " x", and the first trims to a match for
     * "warning".
     */
    private static boolean hasOption(final String selectedValuesCsv, final String optionName, final int ordinalValue) {
        return Arrays
                .stream(selectedValuesCsv.split(LIST_SPLIT_REGEX))
                .map(String::trim)
                .anyMatch(a -> optionName.equalsIgnoreCase(a) || String.valueOf(ordinalValue).equals(a));
    }

    /**
     * Returns an empty set in count mode. The user's list is split without trimming and the set
     * drops duplicates. Any of the XSLT, path-modifier or file output options adds path and
     * activities.startData whether or not the user listed them.
     */
    private Collection<String> resolveFields() {
        final Collection<String> fields = new HashSet<>();
        if (!options.hasOption(Options.COUNT)) {
            final String fieldsString = options.getValue(Options.FIELDS);
            if (StringUtils.isNoneBlank(fieldsString)) {
                Arrays.stream(fieldsString.split(LIST_SPLIT_REGEX))
                        .forEach(fields::add);
                // The short startData name is swapped for the server-side activities.startData.
                if (fields.contains(START_DATA)) {
                    fields.remove(START_DATA);
                    fields.add(ACTIVITIES_START_DATA);
                }
            }
            if (options.hasAnyOption(Options.XSLT,
                    Options.PATH_MODIFIER,
                    Options.SINGLE_FILE,
                    Options.MULTIPLE_FILES,
                    Options.XML_FILES)) {
                fields.add(PATH);
                fields.add(ACTIVITIES_START_DATA);
            }
        }
        LOG.debug("Query fields: {}", fields);
        return fields;
    }

    /**
     * Execute the initial search and executes follow-up scroll searches until
     * no more hits are returned.
     */
    public void executeSearch() {
        // Stays null until a response yields an id, so the finally block deletes a scroll only
        // when one was opened.
        String scrollId = null;

        try {
            Response response = webTarget.path("/search/scroll")
                    .request()
                    .post(Entity.json(request));

            // A 204 carries no scroll id, so nothing is left to delete.
            if (response.getStatus() == 204) {
                LOG.info("No hits.");
                return;
            }

            if (response.getStatus() != 200) {
                throw ClientFactory.createException(response);
            }
            // Buffering lets the body be read twice: as text for the trace log and again as JSON
            // below.
            if (LOG.isTraceEnabled()) {
                response.bufferEntity();
                LOG.trace("Initial scroll response:\n{}", response.readEntity(String.class));
            }

            JsonNode json = response.readEntity(JsonNode.class);
            scrollId = json.get(SCROLL_ID).asText();
            json = json.get(HITS);
            int total;
            final JsonNode totalNode = json.get("total");
            // The total arrives either as a plain number or as an object with a value field; e.g.
            // {"value": 42} gives 42.
            if (totalNode.isObject()) {
                total = totalNode.get("value").asInt();
            } else {
                total = totalNode.asInt();
            }
            LOG.info("Total hits: {}", total);
            // Count mode stops after logging the total, and the scroll opened by the first call is
            // still deleted in finally.
            if (options.hasOption(Options.COUNT)) {
                return;
            }
            // Adds the total before any hit is processed, so progress is counted against it.
            ProgressLogger.INSTANCE.addTotal(total);

            // write the results
            int hits = processHits(json.get(HITS));

            // At least one next-page call is made even when the first page was empty; the loop
            // ends on the first page without hits, and each response's scroll id replaces the
            // previous one.
            do {
                response = webTarget.path("/search/scroll/next")
                        .request()
                        .post(Entity.json(new ScrollNextRequest(scrollId, request.getDurability())));

                // Here any status other than 200, a 204 included, raises the exception built by
                // ClientFactory.
                if (response.getStatus() != 200) {
                    throw ClientFactory.createException(response);
                }

                json = response.readEntity(JsonNode.class);
                scrollId = json.get(SCROLL_ID).asText();

                hits = processHits(json.get(HITS).get(HITS));

            } while (hits > 0);

        } finally {
            if (scrollId != null) {
                // Deletion always sends the default durability; a failed delete is only logged at
                // debug, so no exception is thrown from this finally block.
                final Response response = webTarget.path("/search/scroll/delete")
                        .request()
                        .post(Entity.json(new ScrollNextRequest(scrollId, DEFAULT_DURABILITY)));
                if (response.getStatus() != 200) {
                    LOG.debug("Failed to close scroll.", ClientFactory.createException(response));
                }
                // The response is closed whether or not the delete succeeded.
                response.close();
                LOG.debug("Closed scroll.");
            }
        }
    }

    /**
     * Counts the elements of the hits array, or returns 0 when the node is missing, and a 0 ends
     * the scroll loop.
     */
    private int processHits(final JsonNode hits) {
        if (hits == null) {
            return 0;
        }
        int count = 0;
        final Iterator<JsonNode> it = hits.elements();
        while (it.hasNext()) {
            count++;
            processOutput(it.next());
        }
        return count;
    }

    /**
     * Keeps _id always, _source when present, and for each requested field only the first element
     * of its value array, stored as long, boolean, object or text; numbers go through asLong, so
     * 2.7 becomes 2.
     */
    private JsonNode createResultJson(JsonNode hit) {
        final ObjectNode result = JsonNodeFactory.instance.objectNode();
        result.put(ID, hit.get(ID).asText());

        if (hit.has(SOURCE)) {
            result.set(SOURCE, hit.get(SOURCE));
        }
        final JsonNode fields = hit.get(FIELDS);
        if (fields != null) {
            // Loops over the requested names rather than the returned ones, so fields the server
            // sends without being asked for are dropped.
            for (final String field : request.getFields()) {
                final JsonNode fieldNode = fields.get(field);
                if (fieldNode == null) {
                    continue;
                }
                final JsonNode firstValue = fieldNode.get(0);
                if (firstValue.isNumber()) {
                    result.put(field, firstValue.asLong());
                } else if (firstValue.isBoolean()) {
                    result.put(field, firstValue.asBoolean());
                } else if (firstValue.isObject()) {
                    result.set(field, firstValue);
                } else {
                    // Only a text value of activities.startData is stored under the short
                    // startData name.
                    final String resultField = ACTIVITIES_START_DATA.equalsIgnoreCase(field) ? START_DATA : field;
                    result.put(resultField, firstValue.asText());
                }
            }
        }
        return result;
    }

    /**
     * Builds the result once and passes the same node to every output.
     */
    private void processOutput(final JsonNode hit) {
        final JsonNode result = createResultJson(hit);
        outputs.forEach(o -> {
            try {
                o.process(result);
            } catch (IOException e) {
                LOG.error("Failed to serialize response", e);
            }
        });
    }

}
