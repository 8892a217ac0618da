package com.velvafen.njams.plugin.replay.cmd.exec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Replay request. Wraps replay data for request.
 *
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ReplayRequest {

    private String domainObject;
    private String logId;
    private String startData;
    /**
     * These are wrappers so an unset flag stays null. The getters report null as false.
     */
    private Boolean test;
    private Boolean deepTrace;
    /**
     * With field access, this constant is serialized as true in every request.
     */
    @SuppressWarnings("unused")
    private final boolean supressNotifications = true;

    public ReplayRequest() {
    }

    /**
     * Return the domain objects for which to replay.
     *
     * @return domain objects
     */
    public String getDomainObject() {
        return domainObject;
    }

    /**
     * Set the domain objects for which to replay.
     *
     * @param domainObject the domain objects to replay to set
     */
    public void setDomainObject(String domainObject) {
        this.domainObject = domainObject;
    }

    /**
     * Return ID of the process to replay.
     *
     * @return ID of the process to replay
     */
    public String getLogId() {
        return logId;
    }

    /**
     * Set the id of the process to replay.
     *
     * @param logId logId to set
     */
    public void setLogId(String logId) {
        this.logId = logId;
    }

    /**
     * Return start data of the process.
     *
     * @return start data of the process to replay
     */
    public String getStartData() {
        return startData;
    }

    /**
     * Set the start data of the process.
     *
     * @param startData startData to set
     */
    public void setStartData(String startData) {
        this.startData = startData;
    }

    /**
     * Return the flag to execute a test-replay.
     *
     * @return the flag to execute a test-replay
     */
    public boolean isTest() {
        return test != null ? test : false;
    }

    /**
     * Set the flag to execute a test replay.
     *
     * @param test test mode flag to set
     */
    public void setTest(boolean test) {
        this.test = test;
    }

    /**
     * @return the deepTrace
     */
    public boolean isDeepTrace() {
        return deepTrace != null ? deepTrace : false;
    }

    /**
     * @param deepTrace the deepTrace to set
     */
    public void setDeepTrace(boolean deepTrace) {
        this.deepTrace = deepTrace;
    }

    /**
     * Determine if a domain object was set for replay.
     *
     * @return true/false
     */
    @XmlTransient
    public boolean hasDomainObject() {
        return StringUtils.isNotEmpty(domainObject);
    }

    /**
     * Determine if a domain object that was set is an ID.
     *
     * @return true/false
     */
    @XmlTransient
    public boolean hasDomainObjectId() {
        // Text that NumberUtils.isCreatable accepts, such as "42", counts as an id. Any other
        // non-empty text counts as a path.
        return NumberUtils.isCreatable(domainObject);
    }

    /**
     * @return domainObject as Long or null if {@link #hasDomainObjectId()} returns false
     */
    @XmlTransient
    public Long getDomainObjectId() {
        return hasDomainObjectId() ? Long.valueOf(domainObject) : null;
    }

    /**
     * Determine if a domain object that was set is a path (i.e. not empty and not a number).
     *
     * @return true if {@link #getDomainObject()} returns a path
     */
    @XmlTransient
    public boolean hasDomainObjectPath() {
        // Null or empty counts as neither an id nor a path.
        return StringUtils.isNoneEmpty(domainObject) && !NumberUtils.isCreatable(domainObject);
    }

    /**
     * @return domain object as {@link String} or null if {@link #hasDomainObjectPath()} returns false.
     */
    @XmlTransient
    public String getDomainObjectPath() {
        return hasDomainObjectPath() ? domainObject : null;
    }

    /**
     * This always reports true, whatever the field holds.
     */
    public boolean isSupressNotifications() {
        return true; //always use supressNotifications
    }

    @Override
    public String toString() {
        // Reflection includes the full start data, so trace output can be large.
        return ToStringBuilder.reflectionToString(this);
    }
}
