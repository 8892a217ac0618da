/*
 * Writes each processed node to its own file, named from the node's "_id" text plus ".json",
 * inside the base class's optional folder.
 */
package com.velvafen.njams.plugin.replay.cmd.serialize;

import com.velvafen.njams.plugin.replay.cmd.SimpleJsonProcessor;
import com.velvafen.njams.plugin.replay.cmd.util.JsonHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SequenceWriter;

import java.io.File;
import java.io.IOException;

public class MultipleJsonFilesSerializer extends AbstractMultiFileSerializer implements SimpleJsonProcessor {

    private final ObjectWriter jsonWriter = JsonHelper.getWriter();
    private final boolean excludeId;

    public MultipleJsonFilesSerializer(String folderName, boolean excludeId) {
        super(folderName);
        this.excludeId = excludeId;
    }

    @Override
    public void process(JsonNode node) throws IOException {
        // A node without "_id" makes get return null, and asText then throws NullPointerException.
        // A repeated id overwrites the earlier file.
        String logId = node.get("_id").asText();
        File file = getFile(logId + ".json");
        // Each file is opened and closed for one node, so nothing carries over between calls.
        try (SequenceWriter writer = jsonWriter.writeValues(file)) {
            writer.write(excludeId ? JsonHelper.removeId(node) : node);
        }
    }

}
