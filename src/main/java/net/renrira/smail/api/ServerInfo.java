/*
 * Holds status and code integers, a reason text and an AttrItem meta.
 */
package net.renrira.smail.api;

class ServerInfo {

    public int status;

    public int code;

    public String reason;

    public AttrItem meta;

}
