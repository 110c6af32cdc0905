/*
 * Plain mutable holder for the two string settings that AppConfigLoader fills from JSON.
 */
package net.renrira.smail.k.config;

public class AppConfig {

	public String secmailAddress;
	public String os;
	
}
