/*
 * Holds every criterion sent in the initial scroll call: paging, returned fields, keep-alive, path
 * and object type, time bounds, status and follow-up filters, sort fields and a free query string.
 * The four use flags start true, so a caller that leaves a filter unused must clear its flag, as
 * ElasticQuery does. Status and follow-up flags start false and the timezone starts as UTC. With
 * field access, JAXB binds the fields rather than the getters.
 */
package com.velvafen.njams.plugin.replay.cmd.query;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.builder.ToStringBuilder;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ScrollRequest {

    /** Timezone used when none is set. */
    public static final String DEFAULT_TIMEZONE = "UTC";
    /**
     * ElasticQuery sets this true only when it also sets from or to.
     */
    private boolean useTimestamps = true;
    /**
     * ElasticQuery sets this true only with a search path option, paired with path and
     * mainObjectType.
     */
    private boolean usePath = true;
    /**
     * ElasticQuery sets this true only with a status option, paired with the success, warning and
     * error flags.
     */
    private boolean useStatus = true;
    private boolean useFollowUpStatus = true;

    private SearchFieldWithTimestamp from;

    private SearchFieldWithTimestamp to;

    private String timezone = DEFAULT_TIMEZONE;

    /**
     * Starts as an empty list, and ElasticQuery adds none, so requests carry no sort fields unless
     * a caller sets some.
     */
    private Collection<SortField> sortFields = new ArrayList<>();

    /**
     * Field names to return per hit; ElasticQuery fills this with a set and reads it again when
     * shaping each hit.
     */
    private Collection<String> fields;

    private String durability;

    /**
     * Offset of the first hit; ElasticQuery always sends 0.
     */
    private Integer start;

    /**
     * Hits per page; 0 in count mode.
     */
    private Integer size;

    /**
     * Starts with '>', and '>' alone is the root path.
     */
    private String path;

    private String mainObjectType;

    /**
     * Boxed, so a setter may store null; the getter returns whatever was stored.
     */
    private Boolean success = false;

    private Boolean warning = false;

    private Boolean error = false;

    private Boolean running = false;

    private Boolean followUpOpen = false;

    private Boolean followUpComplete = false;

    /**
     * Free-text query passed on as given; stays null when the query option is absent.
     */
    private String queryString = null;

    public ScrollRequest() {
    }

    public Collection<String> getFields() {
        return fields;
    }

    public void setFields(final Collection<String> fields) {
        this.fields = fields;
    }

    public String getDurability() {
        return durability;
    }

    public void setDurability(final String durability) {
        this.durability = durability;
    }

    public SearchFieldWithTimestamp getFrom() {
        return from;
    }

    public void setFrom(final SearchFieldWithTimestamp from) {
        this.from = from;
    }

    public SearchFieldWithTimestamp getTo() {
        return to;
    }

    public void setTo(final SearchFieldWithTimestamp to) {
        this.to = to;
    }

    public Integer getStart() {
        return start;
    }

    public void setStart(final Integer start) {
        this.start = start;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(final Integer size) {
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public String getMainObjectType() {
        return mainObjectType;
    }

    public void setMainObjectType(final String mainObjectType) {
        this.mainObjectType = mainObjectType;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(final Boolean success) {
        this.success = success;
    }

    public Boolean getWarning() {
        return warning;
    }

    public void setWarning(final Boolean warning) {
        this.warning = warning;
    }

    public Boolean getError() {
        return error;
    }

    public void setError(final Boolean error) {
        this.error = error;
    }

    public Boolean getRunning() {
        return running;
    }

    public void setRunning(final Boolean running) {
        this.running = running;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(final String queryString) {
        this.queryString = queryString;
    }

    public Boolean getFollowUpOpen() {
        return followUpOpen;
    }

    public void setFollowUpOpen(final Boolean followUpOpen) {
        this.followUpOpen = followUpOpen;
    }

    public Boolean getFollowUpComplete() {
        return followUpComplete;
    }

    public void setFollowUpComplete(final Boolean followUpComplete) {
        this.followUpComplete = followUpComplete;
    }

    /**
     * @return the timezone
     */
    public String getTimezone() {
        // Falls back to UTC when null was set, so the getter never returns null even though the
        // field may hold it.
        return timezone != null ? timezone : DEFAULT_TIMEZONE;
    }

    /**
     * @param timezone the timezone to set
     */
    public void setTimezone(final String timezone) {
        this.timezone = timezone;
    }

    public boolean isUseTimestamps() {
        return useTimestamps;
    }

    public void setUseTimestamps(final boolean useTimestamps) {
        this.useTimestamps = useTimestamps;
    }

    public boolean isUsePath() {
        return usePath;
    }

    public void setUsePath(final boolean usePath) {
        this.usePath = usePath;
    }

    public boolean isUseStatus() {
        return useStatus;
    }

    public void setUseStatus(final boolean useStatus) {
        this.useStatus = useStatus;
    }

    public boolean isUseFollowUpStatus() {
        return useFollowUpStatus;
    }

    public void setUseFollowUpStatus(final boolean useFollowUpStatus) {
        this.useFollowUpStatus = useFollowUpStatus;
    }

    public Collection<SortField> getSortFields() {
        return sortFields;
    }

    public void setSortFields(Collection<SortField> sortFields) {
        this.sortFields = sortFields;
    }

    @Override
    public String toString() {
        // Lists every field by reflection; ElasticQuery logs this at debug level after building
        // the request.
        return ToStringBuilder.reflectionToString(this);
    }

}
