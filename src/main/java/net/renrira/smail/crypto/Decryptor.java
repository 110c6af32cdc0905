/*
 * Serializable holder of a member id, a domain and an integer version. All three can be changed
 * after construction through setters, and toString prints them for logging.
 */
package net.renrira.smail.crypto;

import java.io.Serializable;

public class Decryptor implements Serializable {

	/**
	 * Changing this value makes instances serialized earlier fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -8601398867857502495L;

	private String memberId;
	
	private String domain;

	private int version;

	public Decryptor(String memberId, String domain, int version) {
		super();
		this.memberId = memberId;
		this.domain = domain;
		this.version = version;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public int getVersion() {
		return version;
	}

	@Override
	public String toString() {
		return "Decryptor [memberID=" + memberId + ", domain=" + domain + ", version=" + version + "]";
	}
	
}
