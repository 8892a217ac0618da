package com.velvafen.njams.plugin.replay.cmd.serialize;

import com.velvafen.njams.plugin.replay.cmd.SimpleJsonProcessor;
import com.velvafen.njams.plugin.replay.cmd.util.JsonHelper;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlPayloadSerializer extends AbstractMultiFileSerializer implements SimpleJsonProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(XmlPayloadSerializer.class);

    public XmlPayloadSerializer(String folderName) {
        super(folderName);
    }

    /**
     * Writes the start data of each node as it stands into a file named after its "_id", e.g.
     * "abc.xml", which the replay readers take back with "abc" as log ID. A node without start
     * data writes no file.
     */
    @Override
    public void process(JsonNode node) throws IOException {
        String logId = node.get("_id").asText();
        String startData = JsonHelper.getStartData(node);
        if (startData == null) {
            LOG.warn("No start data for {}; no XML file written.", logId);
            return;
        }
        Files.writeString(getFile(logId + ".xml").toPath(), startData, StandardCharsets.UTF_8);
    }

}
