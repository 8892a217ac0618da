package com.velvafen.njams.plugin.replay.cmd;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * Minimal interface for processing single JSON nodes.
 *
 */
@FunctionalInterface
public interface SimpleJsonProcessor {
    /**
     * Called once per JSON node.
     */
    void process(JsonNode node) throws IOException;
}
