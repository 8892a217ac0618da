/*
 * Carries the replay plugin's name, current version and status as read from a server answer. JAXB
 * fills the private fields directly, and the getters only read them back.
 */
package com.velvafen.njams.plugin.replay.cmd.rest.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Replay plugin information of servers before 5.1.0, bound by field access.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PluginInfo {

    private String name;

    private String currentVersion;

    private String status;

    /**
     * JAXB needs this no-argument constructor when reading an answer.
     */
    public PluginInfo() {

    }

    public String getName() {
        return name;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public String getStatus() {
        return status;
    }

}
