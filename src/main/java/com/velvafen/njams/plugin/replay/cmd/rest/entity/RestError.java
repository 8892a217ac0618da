/*
 * Holds the error body that the server returns for a failed call. JAXB fills the private fields
 * directly, and the getters expose them. A field missing from the body stays null.
 */
package com.velvafen.njams.plugin.replay.cmd.rest.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Error body of a failed server call, bound by field access.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RestError {

    private String requestId;

    /**
     * A short code such as LOGIN_FAILED. The tests expect it printed before the message, as in
     * "LOGIN_FAILED: Wrong user name or password."
     */
    private String errorCode;

    private String message;

    private String causeMessage;

    private String stackTrace;

    public RestError() {

    }

    public String getRequestId() {
        return requestId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getCauseMessage() {
        return causeMessage;
    }

    public String getStackTrace() {
        return stackTrace;
    }

}
