/*
 * Maps each searchable time point to the server field name returned by toString, e.g.
 * PROCESS_START gives jobStart.
 */
package com.velvafen.njams.plugin.replay.cmd.query;

public enum SearchField {

    PROCESS_START("jobStart"),
    PROCESS_END("jobEnd");

    private final String field;

    SearchField(final String field) {
        this.field = field;
    }

    @Override
    public String toString() {
        return field;
    }

}
