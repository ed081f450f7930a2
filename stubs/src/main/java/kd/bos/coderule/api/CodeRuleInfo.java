// Stand-in for the host platform: a code rule: which form's numbers it makes, their prefix, serial length and last serial.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private Long id;
    private String bizObjectId;
    private String prefix;
    private int serialLength;
    private int currentSerial;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBizObjectId() {
        return bizObjectId;
    }

    public void setBizObjectId(String bizObjectId) {
        this.bizObjectId = bizObjectId;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public int getSerialLength() {
        return serialLength;
    }

    public void setSerialLength(int serialLength) {
        this.serialLength = serialLength;
    }

    public int getCurrentSerial() {
        return currentSerial;
    }

    public void setCurrentSerial(int currentSerial) {
        this.currentSerial = currentSerial;
    }
}
