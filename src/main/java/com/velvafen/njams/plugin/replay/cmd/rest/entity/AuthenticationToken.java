/*
 * Holds the user name and password sent as the login body. With field access, JAXB reads the
 * private fields directly, so no getters are needed.
 */
package com.velvafen.njams.plugin.replay.cmd.rest.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Login body for the authentication call, bound by field access.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AuthenticationToken {

    private String username;

    private String password;

    /**
     * JAXB needs this no-argument constructor to create instances.
     */
    public AuthenticationToken() {

    }

    public AuthenticationToken(final String username, final String password) {
        this.username = username;
        this.password = password;
    }

}
