package com.velvafen.njams.plugin.replay.cmd.exec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The server's answer to one replay request. A null or zero result code means success.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ReplayResponse {

    private String logId;
    private Integer resultCode;
    private String resultMessage;

    public ReplayResponse() {
    }

    public String getLogId() {
        return logId;
    }

    public Integer getResultCode() {
        return resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }
}
