package net.renrira.smail.crypto;

/**
 * One IBC server of a "name:host:port" list.
 */
public class IbcServerAddress {
    public final String name;
    public final String host;
    public final int port;

    public IbcServerAddress(String name, String host, int port) {
        this.name = name;
        this.host = host;
        this.port = port;
    }
}
