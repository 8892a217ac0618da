/*
 * Writes the "_id" value of each processed node into one JSON array file. init() must run before
 * process(), and close() ends the array and the file.
 */
package com.velvafen.njams.plugin.replay.cmd.serialize;

import com.velvafen.njams.plugin.replay.cmd.JsonProcessor;
import com.velvafen.njams.plugin.replay.cmd.util.JsonHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SequenceWriter;

import java.io.File;
import java.io.IOException;

public class IdFileSerializer implements JsonProcessor, AutoCloseable {

    private final String filename;

    private SequenceWriter writer = null;

    public IdFileSerializer(String filename) throws IOException {
        super();
        this.filename = filename;
    }

    @Override
    public void process(JsonNode node) throws IOException {
        writer.write(node.get("_id"));
    }

    @Override
    public void close() throws Exception {
        if (writer != null) {
            writer.close();
        }
    }

    @Override
    public void init() throws IOException {
        // Creates or overwrites the file and opens the array, using the writer settings from
        // JsonHelper.
        this.writer = JsonHelper.getWriter().writeValuesAsArray(new File(filename));
    }

}
