/*
 * Holds four strings describing the system (hardware, software, encoding and Java), each null
 * until its setter is called; the class does no lookups of its own, so whoever builds it must fill
 * the fields in.
 */
package MITI.util.os;

/**
 * Describes the system: hardware, software, encoding and Java.
 */
public class SystemInfo {

    private String hardware = null;
    private String software = null;
    private String encoding = null;
    private String java     = null;

    public String getHardware() {
        return hardware;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public String getSoftware() {
        return software;
    }

    public void setSoftware(String software) {
        this.software = software;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getJava() {
        return java;
    }

    public void setJava(String java) {
        this.java = java;
    }
}
