package com.velvafen.njams.plugin.replay.cmd.query;

import com.velvafen.njams.plugin.replay.cmd.util.LocalDateTimeAdapter;

import java.time.LocalDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * One bound of a time range search: the server's field name and the local timestamp, which the
 * request's timezone places in time.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SearchFieldWithTimestamp {

    private String field;

    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime timestamp;

    public SearchFieldWithTimestamp() {

    }

    public SearchFieldWithTimestamp(final SearchField field, final LocalDateTime timestamp) {
        this.field = field.toString();
        this.timestamp = timestamp;
    }

}
