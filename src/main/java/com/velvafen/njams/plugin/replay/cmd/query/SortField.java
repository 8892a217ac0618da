package com.velvafen.njams.plugin.replay.cmd.query;

import java.util.Objects;

/**
 * The sort field for search requests.
 *
 */
public class SortField {

    /**
     * The name of the sort field.
     */
    private String sortField = null;

    /**
     * Hint for ascending or descending.
     */
    private Boolean sortAscending = false;

    /**
     * Creates an empty object.
     */
    public SortField() {}

    /**
     * Creates a filled object with default ascending flag.
     *
     * @param field The name of the field
     */
    public SortField(final String field) {
        // Sorts descending, because the ascending flag is false.
        this(field, false);
    }

    /**
     * Creates a filled object.
     *
     * @param field     The name of the field.
     * @param ascending The ascending flag.
     */
    public SortField(final String field, final boolean ascending) {
        // A null name throws NullPointerException here. The empty constructor and the setter still
        // allow null.
        this.sortField = Objects.requireNonNull(field);
        this.sortAscending = ascending;
    }

    public String getSortField() {
        return sortField;
    }

    public void setSortField(final String sortField) {
        this.sortField = sortField;
    }

    public Boolean isSortAscending() {
        return sortAscending;
    }

    public void setSortAscending(final Boolean sortAscending) {
        this.sortAscending = sortAscending;
    }

    @Override
    public String toString() {
        // Produces output such as "SortField=jobStart-DESC". The boxed flag is unboxed here, so
        // after setSortAscending(null) this throws NullPointerException.
        return "SortField=" + getSortField() + (isSortAscending() ? "-ASC" : "-DESC");
    }

}
