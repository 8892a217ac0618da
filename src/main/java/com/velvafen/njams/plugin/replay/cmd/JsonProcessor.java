package com.velvafen.njams.plugin.replay.cmd;

import java.io.IOException;

/**
 * Interface for a Serializer. Must support all processing steps.
 *
 */
public interface JsonProcessor extends SimpleJsonProcessor, AutoCloseable {
    /**
     * Prepares the processor before it receives nodes; close() runs once processing has ended.
     */
    void init() throws IOException;
}
