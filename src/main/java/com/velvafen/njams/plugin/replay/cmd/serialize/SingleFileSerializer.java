/*
 * Collects all processed nodes into one JSON array file, passing each through JsonHelper.removeId
 * first when excludeId is set. init() opens the file and must come before process(). close()
 * completes the array and does nothing if init() never ran.
 */
package com.velvafen.njams.plugin.replay.cmd.serialize;

import com.velvafen.njams.plugin.replay.cmd.JsonProcessor;
import com.velvafen.njams.plugin.replay.cmd.util.JsonHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SequenceWriter;

import java.io.File;
import java.io.IOException;

public class SingleFileSerializer implements JsonProcessor, AutoCloseable {

    private final String filename;

    private SequenceWriter writer;

    private final boolean excludeId;

    public SingleFileSerializer(String filename, boolean excludeId) throws IOException {
        super();
        this.filename = filename;
        this.excludeId = excludeId;
    }

    @Override
    public void process(JsonNode node) throws IOException {
        writer.write(excludeId ? JsonHelper.removeId(node) : node);
    }

    @Override
    public void close() throws Exception {
        if (writer != null) {
            writer.close();
        }
    }

    @Override
    public void init() throws IOException {
        // Opens the target file anew, replacing any earlier content.
        this.writer = JsonHelper.getWriter().writeValuesAsArray(new File(filename));
    }

}
