/*
 * One NTLM computer account as it travels through REST and between components. The password is
 * only ever sent in; beans built from stored accounts leave it null.
 */
package org.cyvino.easysso.ntlm.config.entities;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ComputerAccountXml {

    /**
     * Id of the stored account; 0 for a new one.
     */
    @XmlElement
    private int id;

    @XmlElement
    private String domain;

    @XmlElement
    private String username;

    @XmlElement
    private String password;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
