package com.velvafen.njams.plugin.replay.cmd.exec;

import com.velvafen.njams.plugin.replay.cmd.ProgressLogger;
import com.velvafen.njams.plugin.replay.cmd.SimpleJsonProcessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Iterator;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read single input (replay) file. Depending on the file type, each replay entry is passed to the
 * provided processor.
 *
 */
public class InputFileReader {
    /**
     * The whole file is held in memory. The type is fixed at construction, and process() acts on
     * that stored content.
     */
    private static final Logger LOG = LoggerFactory.getLogger(InputFileReader.class);

    /** Types of replay input files. */
    public enum FileType {
        /** Input file in JSON format containing a single replay object. */
        JSON_OBJECT_FILE,
        /** Input file in JSON format containing a list of replay objects. */
        JSON_LIST_FILE,
        /** Input file with XML payload. */
        XML_FILE
    }

    private final Collection<SimpleJsonProcessor> processors;
    private final String content;
    private final File inputFile;
    private final FileType fileType;

    /**
     * Create new instance for processing the given file. Depending on file type each replay entry is passed
     * to the provided processor.
     *
     * @param inputFile The file from which to read the replay entries.
     * @param processors Processors for processing replay entries.
     * @throws IOException       If failed to read the file.
     */
    public InputFileReader(
            final File inputFile,
            final Collection<SimpleJsonProcessor> processors) throws IOException {
        this.processors = processors;
        this.inputFile = inputFile;
        // Blank lines are dropped before joining, so detection looks at the first non-blank line.
        // Leading spaces on that line are kept, so " {" is not recognised.
        content = Files.readAllLines(inputFile.toPath(), StandardCharsets.UTF_8).stream()
                .filter(StringUtils::isNoneBlank)
                .collect(Collectors.joining("\n"));
        fileType = resolveFileType(content);
    }

    /**
     * Process the file.
     *
     * @throws IOException  If failed to process file.
     */
    public void process() throws IOException {
        // A null type means the file was empty or unsupported. That was already logged during
        // detection, so nothing is sent.
        if (fileType == null) {
            return;
        }
        if (fileType == FileType.JSON_OBJECT_FILE || fileType == FileType.JSON_LIST_FILE) {
            LOG.info("Processing JSON file " + inputFile);
            processJson(content);
        } else {
            LOG.info("Processing XML file " + inputFile);
            // The file base name becomes the log id, so "4711.xml" is sent with id "4711".
            String logId = FilenameUtils.getBaseName(inputFile.getName());
            callProcessors(buildNodeFromPlain(logId, content));
        }
    }

    /**
     * Retrieve the type of file.
     *
     * @return The file type.
     */
    public FileType getFileType() {
        return fileType;
    }

    /**
     * Create new JSON node from id and start data by using default template.
     *
     * @param logId      Id of process.
     * @param startData  Start data document.
     * @return Node for replay.
     */
    public static JsonNode buildNodeFromPlain(String logId, String startData) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();
        node.put("_id", logId);
        // With null start data the node holds only "_id", which the batch processor replays by id
        // alone.
        if (startData != null) {
            node.putObject("_source")
                    .putArray("activities").addObject().put("startData", startData);
        }
        return node;
    }

    /**
     * Detection checks only the leading characters. XML without a leading "<?xml" declaration is
     * reported as unsupported, and a null return means the file is skipped.
     */
    private FileType resolveFileType(String content) {
        if (StringUtils.isBlank(content)) {
            LOG.warn("Empty file {}", inputFile);
            return null;
        } else if (content.charAt(0) == '[') {
            return FileType.JSON_LIST_FILE;
        } else if (content.charAt(0) == '{') {
            return FileType.JSON_OBJECT_FILE;
        } else if (content.startsWith("<?xml")) {
            return FileType.XML_FILE;
        } else {
            LOG.error("Unsupported file type {}", inputFile);
            return null;
        }
    }

    private void processJson(String jsonString) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // Malformed JSON throws here and ends processing of this file only.
        JsonNode rootNode = mapper.readValue(jsonString, JsonNode.class);
        if (rootNode.isArray()) {
            processMulti(rootNode);
        } else {
            callProcessors(rootNode);
        }
    }

    private void processMulti(JsonNode root) {
        // Each array element adds one to the progress total.
        ProgressLogger.INSTANCE.addTotal(root.size());
        Iterator<JsonNode> iterator = root.elements();
        while (iterator.hasNext()) {
            JsonNode node = iterator.next();
            callProcessors(node);
        }
    }

    private void callProcessors(JsonNode node) {
        // An IOException from one processor is logged and the remaining processors still get the
        // node. Runtime exceptions propagate to the caller.
        processors.forEach(p -> {
            try {
                p.process(node);
            } catch (IOException e) {
                LOG.error("Error processing replay.", e);
            }
        });
    }
}
