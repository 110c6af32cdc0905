package com.velrolor.api;

import com.velrolor.SecurityEngineException;

/**
 * Unchecked form of SecurityEngineException, thrown by the engine wrappers. The message is the
 * engine's text for the status code, so it can be shown to the user as is.
 */
public class SecEngineException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	private final int m_status;
	private final String m_message;

	public SecEngineException(int status) {
		m_status = status;
		m_message = new SecurityEngineException(status).getMessage();
	}

	public int getStatus() {
		return m_status;
	}

	@Override
	public String getMessage() {
		return m_message;
	}
}
