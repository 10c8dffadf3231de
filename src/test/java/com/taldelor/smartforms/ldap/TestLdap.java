package com.taldelor.smartforms.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import ldap.LdapServer;

/** The LDAP stand-in, started once in-process for all tests on a free port (stubs/ldap/smartforms.ldif). */
public final class TestLdap {

	public static final String PEOPLE = "ou=people," + LdapServer.BASE_DN;

	private static InMemoryDirectoryServer server;

	private TestLdap() {
	}

	/**
	 * synchronized so that concurrent first callers start just one server. Port 0 lets the OS
	 * choose a free port, which url() reads back with getListenPort.
	 */
	public static synchronized InMemoryDirectoryServer server() throws Exception {
		if (server == null) {
			server = LdapServer.start(0);
		}
		return server;
	}

	public static String url() throws Exception {
		return "ldap://localhost:" + server().getListenPort();
	}
}
