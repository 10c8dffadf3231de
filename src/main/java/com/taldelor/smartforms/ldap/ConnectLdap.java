/*
 * Opens JNDI LDAP directory contexts. init builds a context bound either as the given account or
 * anonymously. authenticateS checks a user's password by binding as that user and closing the
 * context at once. close releases a context and only logs errors. Each call builds its own
 * environment table, so no state is shared between calls.
 */
package com.taldelor.smartforms.ldap;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LDAP连接工具（JNDI）
 */
public class ConnectLdap {
	private static final Logger LOG = LoggerFactory.getLogger(ConnectLdap.class);

	private static final String LDAP_CTX_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

	/**
	 * 以绑定账号连接LDAP
	 * @param ldapUrl  LDAP地址，例如 ldap://host:389
	 * @param bindUser 绑定账号DN，为空时匿名连接
	 * @param bindPwd  绑定密码
	 * @return 目录上下文，用完后调用close
	 * @throws NamingException 连接或绑定失败
	 */
	public DirContext init(String ldapUrl, String bindUser, String bindPwd) throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CTX_FACTORY);
		env.put(Context.PROVIDER_URL, ldapUrl);
		// A blank bind DN selects anonymous access, and no principal or credentials are sent.
		if (StringUtils.isBlank(bindUser)) {
			env.put(Context.SECURITY_AUTHENTICATION, "none");
		} else {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, bindUser);
			// A null password is sent as an empty string.
			env.put(Context.SECURITY_CREDENTIALS, bindPwd == null ? "" : bindPwd);
		}
		return new InitialDirContext(env);
	}

	/**
	 * 以用户DN和密码绑定，校验用户密码；失败时抛出异常
	 * @param ldapUrl  LDAP地址
	 * @param userDn   用户DN
	 * @param password 用户密码
	 * @throws NamingException 密码错误或连接失败
	 */
	public void authenticateS(String ldapUrl, String userDn, String password) throws NamingException {
		// 空密码的简单绑定会被LDAP当作匿名绑定而成功，不能作为密码校验
		if (StringUtils.isEmpty(password)) {
			throw new AuthenticationException("密码为空");
		}
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CTX_FACTORY);
		env.put(Context.PROVIDER_URL, ldapUrl);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, userDn);
		env.put(Context.SECURITY_CREDENTIALS, password);
		// Creating the context performs the bind, so a wrong password raises a NamingException
		// here; on success the context is closed at once because only the bind result matters.
		DirContext userCtx = new InitialDirContext(env);
		close(userCtx);
	}

	/**
	 * 关闭目录上下文
	 * @param ctx 目录上下文
	 */
	public void close(DirContext ctx) {
		// A null context is ignored, so callers can call close from a finally block whether or not
		// init succeeded.
		if (ctx == null) {
			return;
		}
		try {
			ctx.close();
		} catch (NamingException e) {
			LOG.error("关闭ldap连接失败", e);
		}
	}
}
