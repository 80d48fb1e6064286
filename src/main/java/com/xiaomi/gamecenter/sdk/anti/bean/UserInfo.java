/*
 * Holds identity strings fixed at construction and flags set afterwards. MiAntiSDK.start reads
 * isAdult and isVisitor to decide whether the user passes.
 */
package com.xiaomi.gamecenter.sdk.anti.bean;

/**
 * The logged-in user as the game center service knows it.
 */
public class UserInfo {
    private final String fuid;
    private final String openId;
    private final String openSession;
    private String pi;
    /**
     * Both flags start false, so a user whose setAdult is never called fails the check in
     * MiAntiSDK.start.
     */
    private boolean adult;
    private boolean visitor;

    public UserInfo(String fuid, String openId, String openSession) {
        this.fuid = fuid;
        this.openId = openId;
        this.openSession = openSession;
    }

    public void setPi(String pi) {
        this.pi = pi;
    }

    public void setAdult(boolean adult) {
        this.adult = adult;
    }

    public void setVisitor(boolean visitor) {
        this.visitor = visitor;
    }

    public boolean isAdult() {
        return adult;
    }

    public boolean isVisitor() {
        return visitor;
    }
}
