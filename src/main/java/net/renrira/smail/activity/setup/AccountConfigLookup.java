/*
 * Looks up mail server settings for a domain from three sources: the bundled mail_server_settings
 * XML, the bundled providers XML and an external XML stream, with a built-in guess as the last
 * resort. The two resource readers walk an XmlResourceParser event by event and read values
 * through getAttribute, which resolves resource references or literal strings. matchesProvider
 * decides which provider element applies. The stream reader builds MailHostItem records, picks the
 * one whose host equals the domain and turns it into a ProviderInfo with placeholder usernames.
 * Most failures are logged or printed and end in a null result.
 */
package net.renrira.smail.activity.setup;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.helper.StringUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class is used to load settings for a server from config files.
 */
public class AccountConfigLookup {

	/**
	 * Given an XmlResourceParser and an attribute name, read the attribute at
	 * that point either as a Resource ID or as a plain String.
	 */
	private static String getAttribute(final Context context, final XmlResourceParser xml, final String attrName) {
		// First, try to get this as a resource ID
		final int resId = xml.getAttributeResourceValue(null, attrName, 0);
		// The 0 passed above is the fallback, so a literal value or a missing attribute lands
		// here; a missing attribute yields null, which callers test for.
		if (resId == 0) {
			// If that doesn't work, get it as a string, but if that doesn't
			// work either,
			// then give up and return null.
			return xml.getAttributeValue(null, attrName);
		} else {
			// A reference such as a string resource is looked up through the context, so the
			// returned text follows the current resource configuration.
			return context.getString(resId);
		}
	}

	/**
	 * Returns the server attribute of the first element named direction inside the first mail
	 * element whose domain matches ignoring case. Direction is compared case-sensitively with the
	 * tag name. Example: for domain "Example.org" and direction "incoming", a mail element with
	 * domain "example.org" holding an incoming element with server "x" yields "x". The result is
	 * null when there is no such domain, no such child, or the resource cannot be read.
	 */
	public static String findServerInXml(final Context context, final String domain, final String direction) {
		XmlResourceParser xml = null;
		try {
			xml = context.getResources().getXml(R.xml.mail_server_settings);
			int event;
			String tag;
			// Turns true at the matching mail start tag and gates every child match below; it
			// never resets, because the loop stops at that element's end tag.
			boolean found = false;
			while ((event = xml.next()) != XmlResourceParser.END_DOCUMENT) {
				tag = xml.getName();

				if (event == XmlResourceParser.START_TAG && "mail".equals(tag)
						&& domain.equalsIgnoreCase(getAttribute(context, xml, "domain"))) {
					found = true;
				} else {
					// Only start tags after the matching mail element count, so an element with
					// the same name under an earlier domain is skipped.
					if (event == XmlResourceParser.START_TAG && direction.equals(xml.getName()) && found) {
						return getAttribute(context, xml, "server");
					}
					if (event == XmlResourceParser.START_TAG && direction.equals(xml.getName()) && found) {
						return getAttribute(context, xml, "server");
					}
					if (event == XmlResourceParser.START_TAG && direction.equals(xml.getName()) && found) {
						return getAttribute(context, xml, "server");
					} else if (event == XmlResourceParser.END_TAG && "mail".equals(xml.getName()) && found) {
						// Reaching the end of the matched mail element without a direction child
						// ends the search with null instead of reading later domains.
						break;
					}
				}
			}
		} catch (final Exception e) {
			// Any parse or resource failure, and a null argument once it is dereferenced, is
			// logged here and the method falls through to null.
			Logger.e("secmail", "Error while trying to load mail server settings.", e);
		} finally {
			if (xml != null) {
				// Runs on every path, including the early returns inside the loop, so the resource
				// parser is always released.
				xml.close();
			}
		}
		return null;
	}

	/**
	 * Scans the providers resource for the first provider element that matchesProvider accepts.
	 * Its incoming and outgoing children go into parallel URI and username lists, and at that
	 * provider's end tag entry incomingIndex and outgoingIndex of each list becomes the current
	 * URI and username. Returns null when no provider matches or on any failure.
	 */
	public static ProviderInfo findProvider(final Context context, final String domain) {
		XmlResourceParser xml = null;
		try {
			xml = context.getResources().getXml(R.xml.providers);
			int event;
			// Stays null until a matching provider starts, so incoming and outgoing children of
			// earlier, non-matching providers are ignored.
			ProviderInfo provider = null;
			while ((event = xml.next()) != XmlResourceParser.END_DOCUMENT) {
				if (event == XmlResourceParser.START_TAG && "provider".equals(xml.getName()) && matchesProvider(
						context, domain, xml)) {
					provider = new ProviderInfo();
					provider.id = getAttribute(context, xml, "id");
					provider.label = getAttribute(context, xml, "label");
					provider.domain = getAttribute(context, xml, "domain");
					provider.note = getAttribute(context, xml, "note");
					provider.needsSsl = getAttribute(context, xml, "needssl");
					final String ignoredFolders = getAttribute(context, xml, "imapIgnoreFolders");
					if (ignoredFolders != null) {
						// For example imapIgnoreFolders "Junk;Trash" adds Junk and Trash; split
						// drops trailing empty strings, so a trailing semicolon adds nothing.
						provider.ignoredFolders.addAll(Arrays.asList(ignoredFolders.split(";")));
					}
				} else if (event == XmlResourceParser.START_TAG && "incoming".equals(xml.getName()) && provider != null) {
					// A missing or malformed uri attribute makes the URI constructor throw; the
					// outer catch logs it and the method returns null.
					provider.incomingUris.add(new URI(getAttribute(context, xml, "uri")));
					provider.incomingUsernames.add(getAttribute(context, xml, "username"));
				} else if (event == XmlResourceParser.START_TAG && "outgoing".equals(xml.getName()) && provider != null) {
					provider.outgoingUris.add(new URI(getAttribute(context, xml, "uri")));
					provider.outgoingUsernames.add(getAttribute(context, xml, "username"));
				} else if (event == XmlResourceParser.END_TAG && "provider".equals(xml.getName()) && provider != null) {
					// On this fresh object both indexes are 0, so the first child of each kind is
					// chosen; a provider with no incoming or outgoing child makes get(0) throw,
					// which the catch below turns into a logged null.
					provider.incomingUri = provider.incomingUris.get(provider.incomingIndex);
					provider.incomingUsername = provider.incomingUsernames.get(provider.incomingIndex);
					provider.outgoingUri = provider.outgoingUris.get(provider.outgoingIndex);
					provider.outgoingUsername = provider.outgoingUsernames.get(provider.outgoingIndex);
					return provider;
				}
			}
		} catch (final Exception e) {
			Logger.e("secmail", "Error while trying to load provider settings.", e);
		} finally {
			if (xml != null) {
				xml.close();
			}
		}
		return null;
	}

	/**
	 * Builds a ProviderInfo from an external XML document whose root holds Item elements
	 * describing hosts. Each Item becomes one MailHostItem per host name in its Host attribute.
	 * The first host equal to domain is chosen, and its server attributes decide the incoming and
	 * outgoing URIs. Returns null for an empty domain, a null stream, no matching host, a host
	 * with none of the known server attributes, a parse failure or a URI that cannot be built.
	 */
	public static ProviderInfo loadProviderFromStream(final Context context, final String domain,
													  final InputStream stream) {
		if (StringUtils.isEmpty(domain) || stream == null) {
			return null;
		}

		NodeList mailItemNodes = null;
		final List<MailHostItem> homeHostList = new ArrayList<MailHostItem>();

		final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
			// Refuse DOCTYPE declarations so that no external entities get resolved
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (final ParserConfigurationException e) {
			// The parser of this platform does not know the feature
		}
		DocumentBuilder docBuilder;
		ProviderInfo providerInfo = null;
		try {
			docBuilder = documentBuilderFactory.newDocumentBuilder();
			final Document document = docBuilder.parse(stream);

			final Element root = document.getDocumentElement();

			// getElementsByTagName searches all descendants of the root in document order, not
			// only its direct children.
			mailItemNodes = root.getElementsByTagName("Item");

			for (int i = 0; i < mailItemNodes.getLength(); ++i) {
				final Element mailElement = (Element) mailItemNodes.item(i);
				// An Item with an empty or missing Host, or a single host, becomes one record; DOM
				// getAttribute returns an empty string for a missing attribute, so the fields
				// below are never null and the later trim calls never see null.
				if (StringUtils.isEmpty(mailElement.getAttribute("Host"))
						|| !mailElement.getAttribute("Host").contains(";")) {
					final MailHostItem mailHostItem = new MailHostItem();

					mailHostItem.host = mailElement.getAttribute("Host");
					mailHostItem.clientLoginNeedOpen = mailElement.getAttribute("ClientLoginNeedOpen");
					mailHostItem.defReceiveType = mailElement.getAttribute("DefReceiveType");

					mailHostItem.imapLoginByEmail = mailElement.getAttribute("ImapLoginByEmail");
					mailHostItem.imapLoginType = mailElement.getAttribute("ImapLoginType");
					mailHostItem.imapNoValidFolder = mailElement.getAttribute("ImapNoValidFolder");

					mailHostItem.imapPort = mailElement.getAttribute("ImapPort");
					mailHostItem.imapServer = mailElement.getAttribute("ImapServer");
					mailHostItem.imapSSL = mailElement.getAttribute("ImapSSL");
					mailHostItem.imapTLS = mailElement.getAttribute("ImapTLS");

					mailHostItem.pop3LoginByEmail = mailElement.getAttribute("Pop3LoginByEmail");
					mailHostItem.pop3LoginType = mailElement.getAttribute("Pop3LoginType");

					mailHostItem.pop3Port = mailElement.getAttribute("Pop3Port");
					mailHostItem.pop3Server = mailElement.getAttribute("Pop3Server");
					mailHostItem.pop3SSL = mailElement.getAttribute("Pop3SSL");
					mailHostItem.pop3TLS = mailElement.getAttribute("Pop3TLS");

					mailHostItem.smtpLoginByEmail = mailElement.getAttribute("SmtpLoginByEmail");
					mailHostItem.smtpLoginType = mailElement.getAttribute("SmtpLoginType");

					mailHostItem.smtpPort = mailElement.getAttribute("SmtpPort");
					mailHostItem.smtpServer = mailElement.getAttribute("SmtpServer");
					mailHostItem.smtpSSL = mailElement.getAttribute("SmtpSSL");
					mailHostItem.smtpTLS = mailElement.getAttribute("SmtpTLS");
					mailHostItem.smtpUsedStartTls = mailElement.getAttribute("SmtpUsedStartTls");

					mailHostItem.exchangeLoginByEmail = mailElement.getAttribute("ExchangeLoginByEmail");
					mailHostItem.exchangeLoginType = mailElement.getAttribute("ExchangeLoginType");
					mailHostItem.exchangeNoValidFolder = mailElement.getAttribute("ExchangeNoValidFolder");

					mailHostItem.exchangePort = mailElement.getAttribute("ExchangePort");
					mailHostItem.exchangeServer = mailElement.getAttribute("ExchangeServer");
					mailHostItem.exchangeSSL = mailElement.getAttribute("ExchangeSSL");
					mailHostItem.exchangeTLS = mailElement.getAttribute("ExchangeTLS");

					homeHostList.add(mailHostItem);
				} else {
					// A Host such as "a.example;b.example" yields two records that share every
					// other attribute; the regex \; matches a literal semicolon.
					final String[] hostList = mailElement.getAttribute("Host").split("\\;");
					for (final String string : hostList) {
						final MailHostItem mailHostItem = new MailHostItem();

						mailHostItem.host = string;
						mailHostItem.clientLoginNeedOpen = mailElement.getAttribute("ClientLoginNeedOpen");
						mailHostItem.defReceiveType = mailElement.getAttribute("DefReceiveType");

						mailHostItem.imapLoginByEmail = mailElement.getAttribute("ImapLoginByEmail");
						mailHostItem.imapLoginType = mailElement.getAttribute("ImapLoginType");
						mailHostItem.imapNoValidFolder = mailElement.getAttribute("ImapNoValidFolder");

						mailHostItem.imapPort = mailElement.getAttribute("ImapPort");
						mailHostItem.imapServer = mailElement.getAttribute("ImapServer");
						mailHostItem.imapSSL = mailElement.getAttribute("ImapSSL");
						mailHostItem.imapTLS = mailElement.getAttribute("ImapTLS");

						mailHostItem.pop3LoginByEmail = mailElement.getAttribute("Pop3LoginByEmail");
						mailHostItem.pop3LoginType = mailElement.getAttribute("Pop3LoginType");

						mailHostItem.pop3Port = mailElement.getAttribute("Pop3Port");
						mailHostItem.pop3Server = mailElement.getAttribute("Pop3Server");
						mailHostItem.pop3SSL = mailElement.getAttribute("Pop3SSL");
						mailHostItem.pop3TLS = mailElement.getAttribute("Pop3TLS");

						mailHostItem.smtpLoginByEmail = mailElement.getAttribute("SmtpLoginByEmail");
						mailHostItem.smtpLoginType = mailElement.getAttribute("SmtpLoginType");

						mailHostItem.smtpPort = mailElement.getAttribute("SmtpPort");
						mailHostItem.smtpServer = mailElement.getAttribute("SmtpServer");
						mailHostItem.smtpSSL = mailElement.getAttribute("SmtpSSL");
						mailHostItem.smtpTLS = mailElement.getAttribute("SmtpTLS");
						mailHostItem.smtpUsedStartTls = mailElement.getAttribute("SmtpUsedStartTls");

						mailHostItem.exchangeLoginByEmail = mailElement.getAttribute("ExchangeLoginByEmail");
						mailHostItem.exchangeLoginType = mailElement.getAttribute("ExchangeLoginType");
						mailHostItem.exchangeNoValidFolder = mailElement.getAttribute("ExchangeNoValidFolder");

						mailHostItem.exchangePort = mailElement.getAttribute("ExchangePort");
						mailHostItem.exchangeServer = mailElement.getAttribute("ExchangeServer");
						mailHostItem.exchangeSSL = mailElement.getAttribute("ExchangeSSL");
						mailHostItem.exchangeTLS = mailElement.getAttribute("ExchangeTLS");

						homeHostList.add(mailHostItem);
					}
				}
			}
			MailHostItem targetItem = null;
			// The comparison is exact and case-sensitive; when the same host appears in several
			// Items, the first record wins.
			for (int i = 0; i < homeHostList.size(); i++) {
				if (domain.equals(homeHostList.get(i).host)) {
					targetItem = homeHostList.get(i);
					break;
				}
			}
			// The id is the first dot-separated label and the label is its upper-case form: for
			// "mail.example.org" the id is "mail" and the label "MAIL".
			final String nameParts[] = domain.split("\\.");
			providerInfo = null;
			if (targetItem != null) {
				providerInfo = new ProviderInfo();
				providerInfo.id = nameParts[0].trim();
				providerInfo.label = nameParts[0].trim().toUpperCase(Locale.US);
				providerInfo.domain = domain;

                try {
                    // Branches are tried in order: IMAP only, POP3 only, both, then Exchange. The
                    // server attributes only choose the branch, while the IMAP, POP3 and SMTP host
                    // names are built as imap., pop. or smtp. followed by the domain.
                    if (!StringUtils.isEmpty(targetItem.imapServer) && StringUtils.isEmpty(targetItem.pop3Server)) {
                        // A trimmed SSL value of 1, 2 or 3 selects the +ssl+ scheme and anything
                        // else the plain one, and a non-empty port is appended. Example: domain
                        // "example.org", ImapSSL "1" and ImapPort "993" give
                        // imap+ssl+://imap.example.org:993.
                        if ("1".equals(targetItem.imapSSL.trim()) || "2".equals(targetItem.imapSSL.trim()) || "3".equals
                                (targetItem.imapSSL.trim())) {
                            providerInfo.incomingUri = new URI("imap+ssl+://imap." + domain + (StringUtils
                                    .isEmpty(targetItem.imapPort) ? "" : ":" + targetItem.imapPort));
                        } else {
                            providerInfo.incomingUri = new URI("imap://imap." + domain + (StringUtils
                                    .isEmpty(targetItem.imapPort) ? "" : ":" + targetItem.imapPort));
                        }
                        providerInfo.incomingUris.add(providerInfo.incomingUri);
                        // $email is a placeholder that ProviderInfo.setCredentials replaces with
                        // the account address.
                        providerInfo.incomingUsername = "$email";
                        providerInfo.incomingUsernames.add(providerInfo.incomingUsername);
                        if ("1".equals(targetItem.smtpSSL.trim()) || "2".equals(targetItem.smtpSSL.trim()) || "3"
                                .equals(targetItem.smtpSSL.trim())) {
                            providerInfo.outgoingUri = new URI("smtp+ssl+://smtp." + domain + (StringUtils
                                    .isEmpty(targetItem.smtpPort) ? "" : ":" + targetItem.smtpPort));
                        } else {
                            providerInfo.outgoingUri = new URI("smtp://smtp." + domain + (StringUtils
                                    .isEmpty(targetItem.smtpPort) ? "" : ":" + targetItem.smtpPort));
                        }
                        providerInfo.outgoingUris.add(providerInfo.outgoingUri);
                        providerInfo.outgoingUsername = "$email";
                        providerInfo.outgoingUsernames.add(providerInfo.outgoingUsername);
                    } else if (StringUtils.isEmpty(targetItem.imapServer) && !StringUtils.isEmpty(targetItem.pop3Server)) {
                        if ("1".equals(targetItem.pop3SSL.trim()) || "2".equals(targetItem.pop3SSL.trim()) || "3".equals
                                (targetItem.pop3SSL.trim())) {
                            providerInfo.incomingUri = new URI("pop3+ssl+://pop." + domain + (StringUtils
                                    .isEmpty(targetItem.pop3Port) ? "" : ":" + targetItem.pop3Port));
                        } else {
                            providerInfo.incomingUri = new URI("pop3://pop." + domain + (StringUtils
                                    .isEmpty(targetItem.pop3Port) ? "" : ":" + targetItem.pop3Port));
                        }
                        providerInfo.incomingUris.add(providerInfo.incomingUri);
                        providerInfo.incomingUsername = "$email";
                        providerInfo.incomingUsernames.add(providerInfo.incomingUsername);
                        if ("1".equals(targetItem.smtpSSL.trim()) || "2".equals(targetItem.smtpSSL.trim()) || "3"
                                .equals(targetItem.smtpSSL.trim())) {
                            providerInfo.outgoingUri = new URI("smtp+ssl+://smtp." + domain + (StringUtils
                                    .isEmpty(targetItem.smtpPort) ? "" : ":" + targetItem.smtpPort));
                        } else {
                            providerInfo.outgoingUri = new URI("smtp://smtp." + domain + (StringUtils
                                    .isEmpty(targetItem.smtpPort) ? "" : ":" + targetItem.smtpPort));
                        }
                        providerInfo.outgoingUris.add(providerInfo.outgoingUri);
                        providerInfo.outgoingUsername = "$email";
                        providerInfo.outgoingUsernames.add(providerInfo.outgoingUsername);
                    } else if (!StringUtils.isEmpty(targetItem.imapServer) && !StringUtils.isEmpty(targetItem
                            .pop3Server)) {
                        // With both servers present, the POP3 URI is added first and the IMAP URI
                        // second, so the incoming lists hold two entries and incomingUri ends as
                        // the IMAP one; selectIncomingByProtocol can later switch between them.
                        if ("1".equals(targetItem.pop3SSL.trim()) || "2".equals(targetItem.pop3SSL.trim()) || "3".equals
                                (targetItem.pop3SSL.trim())) {
                            providerInfo.incomingUri = new URI("pop3+ssl+://pop." + domain + (StringUtils
                                    .isEmpty(targetItem.pop3Port) ? "" : ":" + targetItem.pop3Port));
                        } else {
                            providerInfo.incomingUri = new URI("pop3://pop." + domain + (StringUtils
                                    .isEmpty(targetItem.pop3Port) ? "" : ":" + targetItem.pop3Port));
                        }
                        providerInfo.incomingUris.add(providerInfo.incomingUri);
                        providerInfo.incomingUsername = "$email";
                        providerInfo.incomingUsernames.add(providerInfo.incomingUsername);
                        if ("1".equals(targetItem.imapSSL.trim()) || "2".equals(targetItem.imapSSL.trim()) || "3".equals
                                (targetItem.imapSSL.trim())) {
                            providerInfo.incomingUri = new URI("imap+ssl+://imap." + domain + (StringUtils
                                    .isEmpty(targetItem.imapPort) ? "" : ":" + targetItem.imapPort));
                        } else {
                            providerInfo.incomingUri = new URI("imap://imap." + domain + (StringUtils
                                    .isEmpty(targetItem.imapPort) ? "" : ":" + targetItem.imapPort));
                        }
                        providerInfo.incomingUris.add(providerInfo.incomingUri);
                        providerInfo.incomingUsername = "$email";
                        providerInfo.incomingUsernames.add(providerInfo.incomingUsername);
                        if ("1".equals(targetItem.smtpSSL.trim()) || "2".equals(targetItem.smtpSSL.trim()) || "3"
                                .equals(targetItem.smtpSSL.trim())) {
                            providerInfo.outgoingUri = new URI("smtp+ssl+://smtp." + domain + (StringUtils
                                    .isEmpty(targetItem.smtpPort) ? "" : ":" + targetItem.smtpPort));
                        } else {
                            providerInfo.outgoingUri = new URI("smtp://smtp." + domain + (StringUtils
                                    .isEmpty(targetItem.smtpPort) ? "" : ":" + targetItem.smtpPort));
                        }
                        providerInfo.outgoingUris.add(providerInfo.outgoingUri);
                        providerInfo.outgoingUsername = "$email";
                        providerInfo.outgoingUsernames.add(providerInfo.outgoingUsername);
                    } else if (!StringUtils.isEmpty(targetItem.exchangeServer)) {
                        if ("1".equals(targetItem.exchangeSSL.trim()) || "2".equals(targetItem.exchangeSSL
                                .trim()) || "3"
                                .equals(targetItem.exchangeSSL.trim())) {
                            providerInfo.incomingUri = new URI("eas+ssl+://" + targetItem.exchangeServer);
                        } else {
                            providerInfo.incomingUri = new URI("eas://" + targetItem.exchangeServer);
                        }
                        providerInfo.incomingUris.add(providerInfo.incomingUri);
                        // For this one literal domain the username template is corp\$user (the
                        // Java literal doubles the backslash), so setCredentials puts the local
                        // part of the address after the backslash; every other domain uses $email.
                        if ("company.example".equals(domain)) {
                            providerInfo.incomingUsername = "corp\\$user";
                        } else {
                        	providerInfo.incomingUsername = "$email";
                        }
                        providerInfo.incomingUsernames.add(providerInfo.incomingUsername);

                        if ("1".equals(targetItem.exchangeSSL.trim()) || "2".equals(targetItem.exchangeSSL
                                .trim()) || "3"
                                .equals(targetItem.exchangeSSL.trim())) {
                            providerInfo.outgoingUri = new URI("eas+ssl+://" + targetItem.exchangeServer);
                        } else {
                            providerInfo.outgoingUri = new URI("eas://" + targetItem.exchangeServer);
                        }
                        providerInfo.outgoingUris.add(providerInfo.outgoingUri);
                        if ("company.example".equals(domain)) {
                            providerInfo.outgoingUsername = "corp\\$user";
                        } else {
                            providerInfo.outgoingUsername = "$email";
                        }
                        providerInfo.outgoingUsernames.add(providerInfo.outgoingUsername);
                    } else {
                        // A matched Item with no known server attribute means no provider can be
                        // built.
                        return null;
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
					// A host or port that cannot form a URI discards the partly filled provider.
					providerInfo = null;
				}
			}
		} catch (ParserConfigurationException e) {
			// Parse failures are only printed; providerInfo is still null at this point, so the
			// caller receives null.
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return providerInfo;
	}

	/**
	 * Guesses a provider when no configuration matches: IMAP and SMTP over the +ssl+ schemes at
	 * imap. and smtp. plus the domain, with default ports and $email usernames. For "example.org"
	 * this gives imap+ssl+://imap.example.org and smtp+ssl+://smtp.example.org. A null domain
	 * throws at split, and a domain that cannot form a URI returns null.
	 */
	public static ProviderInfo createDefaultProvider(String domain) {

		ProviderInfo providerInfo = new ProviderInfo();

		final String nameParts[] = domain.split("\\.");

		providerInfo.id = nameParts[0].trim();

		providerInfo.label = nameParts[0].trim().toUpperCase(Locale.US);

		providerInfo.domain = domain;

		try {

			providerInfo.incomingUri = new URI("imap+ssl+://imap." + domain);
			providerInfo.incomingUris.add(providerInfo.incomingUri);
			providerInfo.incomingUsername = "$email";
			providerInfo.incomingUsernames.add(providerInfo.incomingUsername);

			providerInfo.outgoingUri = new URI("smtp+ssl+://smtp." + domain);
			providerInfo.outgoingUris.add(providerInfo.outgoingUri);

			providerInfo.outgoingUsername = "$email";
			providerInfo.outgoingUsernames.add(providerInfo.outgoingUsername);

		} catch (URISyntaxException e) {
			e.printStackTrace();
			providerInfo = null;
		}

		return providerInfo;

	}

	/**
	 * Accepts a provider whose domain attribute equals the domain ignoring case, or whose
	 * semicolon-separated mx attribute lists it; with mx "a.example;b.example" the domain
	 * "B.example" matches.
	 */
	private static boolean matchesProvider(final Context context, final String domain, final XmlResourceParser xml) {
		if (domain.equalsIgnoreCase(getAttribute(context, xml, "domain"))) {
			return true;
		}

		final String mxs = getAttribute(context, xml, "mx");
		if (StringUtils.isEmpty(mxs)) {
			return false;
		}

		final String[] mxList = mxs.split(";");
		for (final String mx : mxList) {
			if (mx.equalsIgnoreCase(domain)) {
				return true;
			}
		}
		return false;
	}

	public static String[] getProviderDomains(final Context context) {
		XmlResourceParser xml = null;
		try {
			xml = context.getResources().getXml(R.xml.providers);
			int event;
			final List<String> domains = new ArrayList<String>();
			while ((event = xml.next()) != XmlResourceParser.END_DOCUMENT) {
				if (event == XmlResourceParser.START_TAG && "provider".equals(xml.getName()) && !StringUtils.isEmpty(
						getAttribute(context, xml, "domain"))) {
					if (!Secmail.isBusinessVersion() && getAttribute(context, xml, "showInBusiness") != null) {
						continue;
					}

					domains.add("@" + getAttribute(context, xml, "domain"));
				}
			}
			return domains.toArray(new String[domains.size()]);
		} catch (final Exception e) {
			Logger.e("secmail", "Error while trying to load provider settings.", e);
		} finally {
			if (xml != null) {
				xml.close();
			}
		}
		return null;
	}
}
