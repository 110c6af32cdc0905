/*
 * Three named int constants with consecutive values, 0x7f050000 to 0x7f050002.
 */
package net.renrira.smail;

public final class XmlIds {
  public static final int mail_server_settings = 0x7f050000;
  public static final int providers = 0x7f050001;
  public static final int searchable = 0x7f050002;
}
