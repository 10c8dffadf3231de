// Stands in for the CAS server that CasRealm's pac4j CAS client talks to: login form and service ticket validation.
package cas;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * CAS服务器的替身: /cas/login 显示登录表单, 用户名密码以LDAP绑定校验后签发一次性的服务票据(ST)并跳回service;
 * /cas/serviceValidate 与 /cas/p3/serviceValidate 按CAS协议校验票据, 返回用户名
 * 用法: java cas.CasServer [端口] [LDAP地址] [用户DN模板]  默认 9440 ldap://localhost:10389 uid={0},ou=people,dc=smartforms,dc=local
 */
public class CasServer {

	private final String ldapUrl;
	private final String userDnPattern;
	/** 票据 -> {用户, service} */
	private final Map<String, String[]> tickets = new ConcurrentHashMap<>();

	private CasServer(String ldapUrl, String userDnPattern) {
		this.ldapUrl = ldapUrl;
		this.userDnPattern = userDnPattern;
	}

	/** 启动CAS替身(测试在进程内调用) */
	public static HttpServer start(int port, String ldapUrl, String userDnPattern) throws IOException {
		CasServer cas = new CasServer(ldapUrl, userDnPattern);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/cas/login", cas::login);
		server.createContext("/cas/serviceValidate", cas::validate);
		server.createContext("/cas/p3/serviceValidate", cas::validate);
		server.start();
		return server;
	}

	private void login(HttpExchange ex) throws IOException {
		Map<String, String> params = params(ex.getRequestURI().getRawQuery());
		if ("POST".equals(ex.getRequestMethod())) {
			params.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}
		String service = params.getOrDefault("service", "");
		String user = params.get("username");
		String error = "";
		if ("POST".equals(ex.getRequestMethod())) {
			if (user != null && !user.isEmpty() && bind(user, params.get("password"))) {
				// Each successful POST issues a fresh ticket, sets no single sign-on cookie and
				// gives the ticket no expiry, so unlike a real CAS server every login shows the
				// form again and an unvalidated ticket stays usable.
				String ticket = "ST-" + UUID.randomUUID();
				tickets.put(ticket, new String[] { user, service });
				ex.getResponseHeaders().add("Location", service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
				send(ex, 302, "text/plain", "");
				return;
			}
			error = "<p style=\"color:red\">用户名或密码错误</p>";
		}
		send(ex, 200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>CAS</title></head><body>"
				+ "<h2>CAS 登录</h2>" + error + "<form method=\"post\" action=\"/cas/login\">"
				+ "<input type=\"hidden\" name=\"service\" value=\"" + esc(service) + "\"/>"
				+ "<p>用户名 <input name=\"username\"/></p><p>密码 <input type=\"password\" name=\"password\"/></p>"
				+ "<p><button type=\"submit\">登录</button></p></form></body></html>");
	}

	private void validate(HttpExchange ex) throws IOException {
		Map<String, String> params = params(ex.getRequestURI().getRawQuery());
		String ticket = params.getOrDefault("ticket", "");
		String[] owner = tickets.remove(ticket);
		String body;
		// A service that doesn't match and a missing ticket or service all answer INVALID_TICKET
		// here, where the CAS protocol uses INVALID_SERVICE and INVALID_REQUEST; the ticket is
		// removed in every case, as CAS does.
		if (owner != null && owner[1].equals(params.get("service"))) {
			// The attributes element is always empty, so no user attributes reach the client, even
			// on the p3 path.
			body = "<cas:authenticationSuccess><cas:user>" + esc(owner[0]) + "</cas:user><cas:attributes></cas:attributes></cas:authenticationSuccess>";
		} else {
			body = "<cas:authenticationFailure code=\"INVALID_TICKET\">票据 " + esc(ticket) + " 无效</cas:authenticationFailure>";
		}
		send(ex, 200, "application/xml; charset=UTF-8", "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">" + body + "</cas:serviceResponse>");
	}

	/** 以用户DN和密码绑定LDAP, 成功即密码正确 */
	private boolean bind(String user, String password) {
		if (password == null || password.isEmpty()) {
			return false;
		}
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, ldapUrl);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, MessageFormat.format(userDnPattern, user.replaceAll("[,+\"\\\\<>;=]", "")));
		env.put(Context.SECURITY_CREDENTIALS, password);
		try {
			new InitialDirContext(env).close();
			return true;
		} catch (NamingException e) {
			return false;
		}
	}

	private static Map<String, String> params(String query) {
		Map<String, String> map = new HashMap<>();
		if (query == null) {
			return map;
		}
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9440;
		String ldapUrl = args.length > 1 ? args[1] : "ldap://localhost:10389";
		String dn = args.length > 2 ? args[2] : "uid={0},ou=people,dc=smartforms,dc=local";
		start(port, ldapUrl, dn);
		System.out.println("CAS stand-in on http://localhost:" + port + "/cas/login (users checked by LDAP bind at " + ldapUrl + ")");
	}
}
