package com.alnolix.pclutilities;

import java.io.Serializable;

/**
 * Name and password of the SSL keystore handed to the service in its start intent.
 */
public class SslObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String keystoreName;
	private final String password;

	public SslObject(String keystoreName, String password) {
		this.keystoreName = keystoreName;
		this.password = password;
	}

	public String getKeystoreName() {
		return this.keystoreName;
	}

	public String getPassword() {
		return this.password;
	}
}
