package com.velvafen.njams.plugin.replay.cmd.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Helps to work with JSON formatted data
 */

public class JsonHelper {

    /**
     * One shared writer is enough, because a Jackson ObjectWriter is immutable and can be used by
     * several threads.
     */
    private static final ObjectWriter DEFAULT_WRITER = createWriter(false);

    private JsonHelper() {
    }

    /**
     * Returns the startData of the first activity that has a non-null one. Returns null if the
     * path is missing, is not an array, or no activity has startData.
     */
    public static String getStartData(JsonNode rootNode) {
        JsonNode act = rootNode.path("_source").path("activities");
        if (act.isArray()) {
            for (JsonNode n : act) {
                if (n.hasNonNull("startData")) {
                    return n.get("startData").asText();
                }
            }
        }
        return null;
    }

    /**
     * @return deep copy of given object node with removed _id field
     */
    public static ObjectNode removeId(JsonNode node) {
        if (node == null) return null;
        // Throws ClassCastException if the node is not an object, such as an array. The deep copy
        // leaves the caller's node unchanged.
        ObjectNode copy = node.deepCopy();
        copy.remove("_id");
        return copy;
    }

    /**
     * Pre-configured writer producing indented JSON
     */
    public static ObjectWriter getWriter() {
        return DEFAULT_WRITER;
    }

    // excludeId is not evaluated; the writer always includes all fields
    private static ObjectWriter createWriter(boolean excludeId) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        return mapper.writer();
    }
}
