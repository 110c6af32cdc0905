/*
 * Shared constants: the HTTP success status code and the configuration file name.
 */
package net.renrira.smail.config;

public class AppConstants {
    public static final int HTTP_OK = 200;
    public static final String CONFIG_FILE_NAME = "AppConfig.json";
}
