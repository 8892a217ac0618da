/*
 * Body of the next-page and delete calls, pairing a scroll id with a keep-alive duration; the
 * no-argument constructor and field access let JAXB bind the fields directly.
 */
package com.velvafen.njams.plugin.replay.cmd.query;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ScrollNextRequest {

    private String scrollId;

    /**
     * Keep-alive text such as 1m, passed on unchanged.
     */
    private String durability;

    public ScrollNextRequest() {

    }

    public ScrollNextRequest(final String scrollId, final String durability) {
        this.scrollId = scrollId;
        this.durability = durability;
    }

    public String getScrollId() {
        return scrollId;
    }

    public void setScrollId(final String scrollId) {
        this.scrollId = scrollId;
    }

    public String getDurability() {
        return durability;
    }

    public void setDurability(final String durability) {
        this.durability = durability;
    }

}
