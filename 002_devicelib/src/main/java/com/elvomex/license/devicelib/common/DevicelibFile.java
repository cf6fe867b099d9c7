/*
 * Describes one device library file by its name, plus an MD5 checksum and modification time that
 * callers set after construction. JAXB maps only the filename, as the filename attribute of a file
 * element; the checksum and time are excluded from XML but still go through Java serialization.
 */
package com.elvomex.license.devicelib.common;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name="file")
@XmlAccessorType(XmlAccessType.NONE)
public class DevicelibFile implements Serializable {

    
    
    @XmlAttribute(name="filename")
    private String filename;
    
    
    @XmlTransient
    private String md5Sum;

    
    @XmlTransient
    private String modifyTime;

    /**
     * No-argument constructor for JAXB, leaving the filename null until unmarshalled.
     */
    public DevicelibFile() {

    }

    /**
     * The filename has no setter, so it is fixed here or by JAXB.
     */
    public DevicelibFile(String filename) {
        this.filename = filename;
    }


    public String getFilename() {
        return filename;
    }



    public String getMd5Sum() {
        return md5Sum;
    }

    public void setMd5Sum(String md5Sum) {
        this.md5Sum = md5Sum;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * Shows the modification time under the label timestamp.
     */
    @Override
    public String toString() {
        return "DevicelibFile:[name=" + getFilename() + ",timestamp=" + getModifyTime() + ",md5sum="
                        + getMd5Sum() + "]";
    }

}
