/*
 * Plain holder for one mail host's server settings: the host, a client-login flag, and the server,
 * SSL, TLS, port, login-by-email and login-type values for each protocol group. Every field is a
 * public String with no default, so unset values stay null. toString prints them all.
 */
package net.renrira.smail.activity.setup;

public class MailHostItem {
	public String host;
	public String clientLoginNeedOpen;

	public String pop3Server;
	public String pop3SSL;
	public String pop3TLS;
	public String pop3Port;
	public String pop3LoginByEmail;
	public String pop3LoginType;

	public String imapServer;
	public String imapSSL;
	public String imapTLS;
	public String imapPort;
	public String imapLoginByEmail;
	public String imapLoginType;
	public String imapNoValidFolder;
	public String defReceiveType;

	public String smtpServer;
	public String smtpSSL;
	public String smtpTLS;
	public String smtpPort;
	public String smtpLoginByEmail;
	public String smtpLoginType;
	public String smtpUsedStartTls;


	public String exchangeServer;
	public String exchangeSSL;
	public String exchangeTLS;
	public String exchangePort;
	public String exchangeLoginByEmail;
	public String exchangeLoginType;
	public String exchangeNoValidFolder;

	/**
	 * Lists every field in declaration order under a capitalised label. A null field prints as
	 * "null", so missing settings can be told apart from empty ones.
	 */
	@Override
	public String toString() {
		return "MailHostItem [Host=" + host + ", ClientLoginNeedOpen=" + clientLoginNeedOpen
				+ ", Pop3Server=" + pop3Server + ", Pop3SSL=" + pop3SSL + ", Pop3TLS=" + pop3TLS
				+ ", Pop3Port=" + pop3Port + ", Pop3LoginByEmail=" + pop3LoginByEmail
				+ ", Pop3LoginType=" + pop3LoginType + ", ImapServer=" + imapServer + ", ImapSSL="
				+ imapSSL + ", ImapTLS=" + imapTLS + ", ImapPort=" + imapPort
				+ ", ImapLoginByEmail=" + imapLoginByEmail + ", ImapLoginType=" + imapLoginType
				+ ", ImapNoValidFolder=" + imapNoValidFolder + ", DefReceiveType=" + defReceiveType + ", SmtpServer="
				+ smtpServer + ", SmtpSSL=" + smtpSSL + ", SmtpTLS=" + smtpTLS + ", SmtpPort="
				+ smtpPort + ", SmtpLoginByEmail=" + smtpLoginByEmail + ", SmtpLoginType="
				+ smtpLoginType + ", SmtpUsedStartTls=" + smtpUsedStartTls + ", ExchangeServer="
				+ exchangeServer + ", ExchangeSSL=" + exchangeSSL + ", ExchangeTLS=" + exchangeTLS
				+ ", ExchangePort=" + exchangePort + ", ExchangeLoginByEmail=" + exchangeLoginByEmail
				+ ", ExchangeLoginType=" + exchangeLoginType + ", ExchangeNoValidFolder=" + exchangeNoValidFolder + "]";
	}
}
