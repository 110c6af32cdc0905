/*
 * Pairs a text string with a ServerInfo payload of status details.
 */
package net.renrira.smail.api;

public class ApiResponse {
    public String text;
    public ServerInfo payload;
}
