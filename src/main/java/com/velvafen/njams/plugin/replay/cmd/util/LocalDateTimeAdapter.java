package com.velvafen.njams.plugin.replay.cmd.util;

import java.time.LocalDateTime;

/**
 * A {@link XmlAdapter} to handle unmarshalling of null and empty strings
 *
 */
public class LocalDateTimeAdapter extends NullSafeAdapter<LocalDateTime> {
    public LocalDateTimeAdapter(){
        // Parses ISO local date-time text and marshals with toString. Null or empty input gives
        // null.
        super(LocalDateTime::parse);
    }
}
