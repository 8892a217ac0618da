/*
 * Turns replay entries into replay requests, collects them in a batch, and posts each full batch
 * as JSON to the server's multireplay endpoint. Each entry goes through process, then replayAs
 * (XSLT and path rewriting), then addRequest, which calls flushBatch once the batch reaches
 * batchSize; handleResponse then tallies each returned result. The batch list and both counters
 * are state shared across calls. Call init before the first flush so result writing is set up, and
 * call close at the end to send the remaining requests and log the totals.
 */
package com.velvafen.njams.plugin.replay.cmd.exec;

import com.velvafen.njams.plugin.replay.cmd.JsonProcessor;
import com.velvafen.njams.plugin.replay.cmd.cli.Options;
import com.velvafen.njams.plugin.replay.cmd.cli.OptionsProvider;
import com.velvafen.njams.plugin.replay.cmd.rest.ClientFactory;
import com.velvafen.njams.plugin.replay.cmd.serialize.SingleFileSerializer;
import com.velvafen.njams.plugin.replay.cmd.util.JsonHelper;
import com.velvafen.njams.plugin.replay.cmd.util.VersionCompareUtility;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.GenericType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends replay requests to the Replay-server.
 *
 */
public class ReplayBatchProcessor implements JsonProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(ReplayBatchProcessor.class);
    private final WebTarget webTarget;

    private final OptionsProvider options;
    /**
     * Fixed once at construction; every flush appends "/multireplay" to this prefix.
     */
    private final String featurePath;
    /**
     * Replaced with a new list only after a 200 response, so after a failed post or a dry run the
     * earlier requests are still in it.
     */
    private List<ReplayRequest> batch = new ArrayList<>();
    private int batchSize = Options.DEFAULT_BATCH_SIZE;
    private XslTransformation xslTransformation = null;
    private Pattern pathModifierPattern = null;
    private String pathReplacement = null;
    private SingleFileSerializer resultSerializer = null;
    /**
     * A non-null mapper is the only sign that results should be written; the serializer itself is
     * created later, in init.
     */
    private ObjectMapper jsonMapper = null;
    private boolean deepTrace = false;
    private boolean replayTest = false;
    private boolean dryRun = false;

    /**
     * Per-response totals, updated only in handleResponse and logged by close.
     */
    private int successCount = 0;
    private int failCount = 0;

    /**
     * Create final instance. The parameter are provided from command line.
     *
     * @param options       Command line options.
     * @param webTarget     The API endpoint.
     * @param serverVersion The version of the server.
     */
    public ReplayBatchProcessor(final OptionsProvider options, final WebTarget webTarget, String serverVersion) {
        this.options = options;
        this.webTarget = webTarget;
        // A compare result of zero or more selects "/feature/replay"; any negative result selects
        // "/plugin/replay".
        this.featurePath = VersionCompareUtility.compare(serverVersion, "5.1.0") >= 0 ? "/feature/replay" : "/plugin/replay";
        String batchSizeValue = options.getValue(Options.BATCH_SIZE);
        if (StringUtils.isNoneBlank(batchSizeValue)) {
            // Non-numeric text throws NumberFormatException. A value of zero or less makes every
            // request flush at once, because the size check in addRequest always holds.
            batchSize = Integer.parseInt(batchSizeValue);
            LOG.debug("Replay batch-size {}", batchSize);
        }
        // A stylesheet that cannot be compiled makes the constructor throw IllegalStateException.
        initXslt(options);
        initPathModifier(options);
        if (options.hasOption(Options.REPLAY_DEEPTRACE)) {
            deepTrace = true;
        }
        if (options.hasOption(Options.REPLAY_RESULT)) {
            jsonMapper = new ObjectMapper();
        }
        // Dry-run takes precedence over test-only. A dry run sends no requests at all.
        if (options.hasOption(Options.DRY_RUN)) {
            dryRun = true;
            LOG.warn("Replay dry-run only!");
        } else if (options.hasOption(Options.TEST_ONLY)) {
            replayTest = true;
            LOG.info("Replay test only.");
        }
    }

    private void initXslt(OptionsProvider options) {
        String xslt = options.getValue(Options.XSLT);
        if (StringUtils.isNoneBlank(xslt)) {
            try {
                xslTransformation = new XslTransformation(new File(xslt));
            } catch (TransformerConfigurationException e) {
                throw new IllegalStateException("Failed to initialize XSL transformation with file " + xslt, e);
            }
        }
    }

    private void initPathModifier(final OptionsProvider options) {
        if (options.hasOption(Options.PATH_MODIFIER)) {
            final String modifier = options.getValue(Options.PATH_MODIFIER);
            if (StringUtils.isNoneBlank(modifier)) {
                // The last '=' splits the option, so the regex may contain '=' but the replacement
                // cannot. For example, "a=b=c" gives the pattern "a=b" and the replacement "c".
                final int separatorIndex = modifier.lastIndexOf('=');
                if (separatorIndex < 0) {
                    pathModifierPattern = Pattern.compile(modifier);
                    // Without '=', every match is removed from the path.
                    pathReplacement = "";
                } else {
                    pathModifierPattern = Pattern.compile(modifier.substring(0, separatorIndex));
                    pathReplacement = (separatorIndex < modifier.length()) ? modifier.substring(separatorIndex + 1) : "";
                }
                LOG.debug("Modify paths: {} -> {}", pathModifierPattern.pattern(), pathReplacement);
            }
        }
    }

    @Override
    public void process(final JsonNode node) {
        // A bare text node is taken as a log id, with no path and no start data.
        if (node.isTextual()) {
            replay(node.asText());
        } else {
            processJsonObject(node);
        }
    }

    /**
     * Missing fields give null through asText(null). If either the path or the payload is
     * non-blank, both are sent; otherwise only the id is replayed.
     */
    private void processJsonObject(final JsonNode logRef) {
        String id = logRef.path("_id").asText(null);
        String path = logRef.path("_source").path("path").asText(null);
        final String payload = JsonHelper.getStartData(logRef);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Replay id={}; path={}; payload={}", id, path, StringUtils.abbreviate(payload, 100));
        }
        if (StringUtils.isNoneBlank(path) || StringUtils.isNoneBlank(payload)) {
            replayAs(id, path, payload);
        } else {
            replay(id);
        }
    }

    private void replay(final String logId) {
        replayAs(logId, null, null);
    }

    /**
     * If the XSLT fails, the error is logged and the untransformed start data is sent instead, so
     * one bad payload does not stop the run.
     */
    protected void replayAs(final String logId, final String path, final String startData) {
        String adjustedStartData = startData;
        if (xslTransformation != null && startData != null) {
            try {
                adjustedStartData = xslTransformation.transform(startData);
            } catch (TransformerException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Failed to transform {}. {}", logId, e);
                } else {
                    LOG.error("Failed to transform {}. {}", logId, e.toString());
                }
            }
        }
        String adjustedPath = path;
        if (pathModifierPattern != null && path != null) {
            // The replacement goes through replaceAll, so '$' and '\' in it carry group-reference
            // meaning. For example, pattern "^/old" with replacement "/new" turns "/old/p" into
            // "/new/p".
            adjustedPath = pathModifierPattern.matcher(path).replaceAll(pathReplacement);
        }
        final ReplayRequest request = new ReplayRequest();
        request.setLogId(logId);
        request.setDomainObject(adjustedPath);
        request.setStartData(adjustedStartData);
        request.setDeepTrace(deepTrace);
        request.setTest(replayTest);

        addRequest(request);
    }

    private void addRequest(final ReplayRequest request) {
        LOG.trace("Add replay-request {}", request);
        batch.add(request);
        // Checked after every add, so with a batch size of 50 the 50th request triggers the post.
        if (batch.size() >= batchSize) {
            flushBatch();
        }
    }

    private void flushBatch() {
        // A dry run posts nothing, and the requests stay in the batch.
        if (dryRun) {
            return;
        }

        LOG.debug("Flushing replay batch with {} request.", batch.size());
        // Called from close even when the batch is empty, so an empty list may be posted.
        final Response response = webTarget.path(featurePath + "/multireplay").request().post(Entity.json(batch));
        if (response.getStatus() != 200) {
            // Thrown before the batch is reset, so the exception reaches the caller of process or
            // close.
            throw ClientFactory.createException(response);
        }
        batch = new ArrayList<>();
        GenericType<List<ReplayResponse>> listType = new GenericType<List<ReplayResponse>>() {
        };
        final List<ReplayResponse> responses = response.readEntity(listType);
        responses.forEach(this::handleResponse);
    }

    private void handleResponse(final ReplayResponse response) {
        // A missing result code counts as success; only a non-null, non-zero code counts as
        // failure.
        if (response.getResultCode() != null && response.getResultCode() != 0) {
            failCount++;
            LOG.error("Replay failed {} -> {}: {}", response.getLogId(), response.getResultCode(), response.getResultMessage());
        } else {
            LOG.debug("Replay success for {}", response.getLogId());
            successCount++;
        }
        if (resultSerializer != null) {
            try {
                // jsonMapper is non-null here, because init creates the serializer only when the
                // mapper exists. A failed write is logged and does not change the counters.
                resultSerializer.process(jsonMapper.valueToTree(response));
            } catch (Exception e) {
                LOG.error("Failed to write result for {}", response, e);
            }
        }
    }

    @Override
    public void close() throws Exception {
        // Sends the requests left over since the last full batch, then closes the result file.
        flushBatch();
        if (resultSerializer != null) {
            resultSerializer.close();
        }
        LOG.info("{} replay requests successful", successCount);
        LOG.info("{} replay requests failed", failCount);
        LOG.info("{} replay requests total", failCount + successCount);
    }

    @Override
    public void init() throws IOException {
        // Without the result option nothing is set up, and responses are only counted. The default
        // file name applies when the option is present without a value.
        if (jsonMapper != null) {
            String filename = options.getValue(Options.REPLAY_RESULT);
            if (filename == null) {
                filename = "replay-result.json";
            }
            resultSerializer = new SingleFileSerializer(filename, false);
            resultSerializer.init();
        }
    }
}
