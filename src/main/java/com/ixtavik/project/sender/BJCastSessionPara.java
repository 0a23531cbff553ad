/*
 * Carries what is needed to open a session with one receiver: the target BJCastRender, a password
 * and a user name, a MAC address, extra info text, a max resolution and a sender frame-type value.
 * The field initializers and both constructors set the strings to "" and the ints to 0 unless
 * arguments are given. senderExtFt is set only through its setter.
 */
package com.ixtavik.project.sender;

public class BJCastSessionPara {
    /**
     * Stored by reference, so later changes to that BJCastRender object are visible through
     * getReceiverRender.
     */
    private BJCastRender receiverRender;
    private String userMame = "";
    private String pass = "";
    private String macAddr = "";
    private String extInfo = "";
    private int maxResolution = 0;
    private int senderExtFt = 0;

    /**
     * The password comes before the user name in the argument list. MAC address, extra info and
     * both ints stay at ""/0.
     */
    public BJCastSessionPara(BJCastRender receiverRender, String pass, String userMame) {
        this.receiverRender = receiverRender;
        this.pass = pass;
        this.userMame = userMame;
        this.macAddr = "";
        this.extInfo = "";
        this.maxResolution = 0;
        this.senderExtFt = 0;
    }

    /**
     * senderExtFt is still 0 here; only setSenderExtFt changes it.
     */
    public BJCastSessionPara(BJCastRender receiverRender, String pass, String userMame, String macAddr, String extInfo, int maxResolution) {
        this.receiverRender = receiverRender;
        this.pass = pass;
        this.userMame = userMame;
        this.macAddr = macAddr;
        this.extInfo = extInfo;
        this.maxResolution = maxResolution;
        this.senderExtFt = 0;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public int getMaxResolution() {
        return maxResolution;
    }

    public String getPass() {
        return pass;
    }

    public BJCastRender getReceiverRender() {
        return receiverRender;
    }

    public int getSenderExtFt() {
        return senderExtFt;
    }

    public String getUserMame() {
        return userMame;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    public void setMaxResolution(int maxResolution) {
        this.maxResolution = maxResolution;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public void setReceiverRender(BJCastRender receiverRender) {
        this.receiverRender = receiverRender;
    }

    public void setSenderExtFt(int senderExtFt) {
        this.senderExtFt = senderExtFt;
    }

    public void setUserMame(String userMame) {
        this.userMame = userMame;
    }

    @Override
    public String toString() {
        // Nests receiverRender's own toString, or "null" if it is unset. The two int fields are
        // printed inside quotes like the strings.
        return "BJCastSessionPara{" +
                "receiverRender=" + receiverRender +
                ", userMame='" + userMame + '\'' +
                ", pass='" + pass + '\'' +
                ", macAddr='" + macAddr + '\'' +
                ", extInfo='" + extInfo + '\'' +
                ", maxResolution='" + maxResolution + '\'' +
                ", senderExtFt='" + senderExtFt + '\'' +
                '}';
    }
}
