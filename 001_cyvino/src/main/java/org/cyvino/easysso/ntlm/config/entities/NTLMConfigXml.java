/*
 * JAXB form of the NTLM configuration, a domain plus a list of computer accounts, bound field by
 * field because of FIELD access. Both members stay null until set, and the list is stored and
 * returned as is.
 */
package org.cyvino.easysso.ntlm.config.entities;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class NTLMConfigXml {


    @XmlElement
    private String domain;

    @XmlElement
    private List<ComputerAccountXml> computerAccountXmls;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public List<ComputerAccountXml> getComputerAccountXmls() {
        return computerAccountXmls;
    }

    public void setComputerAccountXmls(List<ComputerAccountXml> computerAccountXmls) {
        this.computerAccountXmls = computerAccountXmls;
    }


}
