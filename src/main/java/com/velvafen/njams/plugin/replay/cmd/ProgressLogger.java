/*
 * Counts processed JSON nodes in one shared instance and logs the completion percentage at INFO
 * whenever it changes. Callers raise the expected total with addTotal, each process call adds one
 * to the processed count, and both then recompute the percentage.
 */
package com.velvafen.njams.plugin.replay.cmd;

import com.fasterxml.jackson.databind.JsonNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A minimal SimpleJsonProcessor implementation which logs the progress.
 *
 */
public class ProgressLogger implements SimpleJsonProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(ProgressLogger.class);
    public static final ProgressLogger INSTANCE = new ProgressLogger();

    private long total = 0;
    private long processed = 0;
    private long percent = 0;
    private boolean onlyTens = false;

    private ProgressLogger() {
        // singleton
    }

    public void addTotal(long add) {
        total += add;
        LOG.debug("Updated progress by {}. New total {}", add, total);
        // Only the latest increment decides the mode, so an increment below 1000 makes the log
        // step in tens.
        onlyTens = add < 1000;
        checkLog();
    }

    private void checkLog() {
        if (!LOG.isInfoEnabled()) {
            return;
        }
        if (total > 0) {
            long newPercent = processed * 100 / total;
            if (onlyTens) {
                // For example, a total of 500 with 37 processed gives 7, which rounds down to 0,
                // so nothing is logged until 50 nodes give 10.
                newPercent = newPercent / 10 * 10;
            }
            if (newPercent != percent) {
                percent = newPercent;
                LOG.info("{}% processed", percent);
            }
        }
    }

    @Override
    public void process(JsonNode node) {
        LOG.trace("counting {}", node);
        processed++;
        checkLog();
    }
}
