// Stands in for the LDAP directory (ORG_LDAP_SOURCE and tenant settings): UnboundID's in-memory directory server.
package ldap;

import java.io.File;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * LDAP目录服务的替身: 内存中的目录, 由LDIF文件装入, 绑定、查询、增删改都是真的
 * 用法: java ldap.LdapServer [端口] [ldif文件...]  默认 10389 和 stubs/ldap/smartforms.ldif
 */
public class LdapServer {

	public static final String BASE_DN = "dc=smartforms,dc=local";
	public static final String BIND_DN = "cn=admin,dc=smartforms,dc=local";
	public static final String BIND_PASSWORD = "secret";

	/** 启动目录服务(测试在进程内调用) */
	public static InMemoryDirectoryServer start(int port, String... ldifFiles) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
		config.addAdditionalBindCredentials(BIND_DN, BIND_PASSWORD);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", port));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		if (ldifFiles.length == 0) {
			ldifFiles = new String[] { "stubs/ldap/smartforms.ldif" };
		}
		for (String ldif : ldifFiles) {
			// Imported entries and later adds, changes and deletes live only in memory and are
			// lost when the process stops, unlike a directory server that stores them.
			server.importFromLDIF(false, new File(ldif));
		}
		server.startListening();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 10389;
		String[] ldifs = new String[Math.max(0, args.length - 1)];
		System.arraycopy(args, Math.min(1, args.length), ldifs, 0, ldifs.length);
		start(port, ldifs);
		System.out.println("LDAP stand-in on ldap://localhost:" + port + "/" + BASE_DN + " (bind " + BIND_DN + ")");
	}
}
