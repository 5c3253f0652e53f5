/*
 * Carries a player's server and role identity, stored through SdkConfig.setRole. Its field names
 * match the server and role fields of BRSdkPay.
 */
package com.welvolor.android.bean;

public class BRSdkRole {

    /**
     * Event has the single constant other, which BRJson writes by name as "other".
     */
    public enum Event {
        other
    }

    private String serverId;
    private String serverName;
    private String roleId;
    private String roleName;
    private String roleLevel;

    public BRSdkRole(String serverId, String serverName, String roleId, String roleName, String roleLevel) {
        this.serverId = serverId;
        this.serverName = serverName;
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
    }
}
