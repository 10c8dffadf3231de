/*
 * Manages user entries in a tenant's LDAP directory through JNDI: it creates, updates and deletes
 * entries, resets passwords, looks users up by uid and checks passwords by binding as the entry it
 * finds. Each entry's DN is built as "<uid attribute>=<uid>,<base DN>". The uid attribute name and
 * the other attribute names come from a TenentConfiguration or from the caller. Methods that take
 * a URL and bind credentials open their own DirContext through ConnectLdap and close it after
 * writing, while methods that take a DirContext leave its lifecycle to the caller. The batch
 * delete and reset methods group employees by tenant and load each tenant's connection settings
 * from the tenentConfigService bean.
 */
package com.taldelor.smartforms.ldap;

import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.TenentConfiguration;
import com.taldelor.smartforms.service.TenentConfigService;
import com.taldelor.smartforms.utils.SpringContextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless holder: every method is static and the logger is the only field.
 */
public class LdapService {
	private static final Logger LOG = LoggerFactory.getLogger(LdapService.class);
	
	/**
	 * Attribute IDs come from the tenant configuration, so cn is stored under getEmpName() and sn
	 * under getNickName(). Any failure, including the bind, is logged and not rethrown.
	 */
	public static void add(String LdapUrl, String binduser, String bindpwd, String baseDn, String uid, String cn, String sn,
			String userPassword, String mail, TenentConfiguration tenent, String empManager) {
		try {
			ConnectLdap connect = new ConnectLdap();
			DirContext ctx = connect.init(LdapUrl, binduser, bindpwd);
			// 创建属性集
			Attributes attrs = new BasicAttributes(true);
			Attribute objclass = new BasicAttribute("objectclass");
			// 创建属性值对->将objectclass类型的属性，加入到属性集合
			String[] attrObjectClassPerson = { "inetOrgPerson", "organizationalPerson", "person", "top" };
			Arrays.sort(attrObjectClassPerson);
			for (String ocp : attrObjectClassPerson)
			{
				objclass.add(ocp);
			}
			attrs.put(objclass);

			// 构造要创建的对象的DN
			String userDN = tenent.getLdapUid() + "=" + uid + "," + baseDn;
			// 设置cn属性
			attrs.put(tenent.getEmpName(), cn);
			// 设置用户密码，采用utf-8编码
			attrs.put("userPassword", userPassword.getBytes("UTF-8"));
			attrs.put(tenent.getNickName(), sn);
			// StringUtils.isBlank treats a null, empty or whitespace-only attribute name alike, so
			// any of these skips the optional attribute.
			if(!StringUtils.isBlank(tenent.getEmail()))
				attrs.put(tenent.getEmail(),mail);
			if(!StringUtils.isBlank(tenent.getEmpManager()))
				attrs.put(tenent.getEmpManager(), empManager);

			// 所有属性已创建完毕，通过DirContext的createSubcontext()方法创建出对象，这样就完成了对象的添加。
			ctx.createSubcontext(userDN, attrs);
			connect.close(ctx);
		} catch (Exception e) {
			LOG.error("添加ldap用户失败",e);
		}
	}
	
	/**
	 * REPLACE_ATTRIBUTE replaces the values of the listed attributes only, so cn and userPassword
	 * stay unchanged here.
	 */
	public static void update(String LdapUrl, String binduser, String bindpwd, String baseDn, String uid, String cn, String sn,
			String mail, TenentConfiguration tenent, String empManager) {
		try {
			ConnectLdap connect = new ConnectLdap();
			DirContext ctx = connect.init(LdapUrl, binduser, bindpwd);
			// 创建属性集
			Attributes attrs = new BasicAttributes(true);
			// Example: with ldapUid "uid", uid "jdoe" and baseDn "ou=people,dc=example,dc=com",
			// the DN is uid=jdoe,ou=people,dc=example,dc=com.
			String userDN = tenent.getLdapUid() + "=" + uid + "," + baseDn;
			attrs.put(tenent.getNickName(), sn);
			if(!StringUtils.isBlank(tenent.getEmail()))
				attrs.put(tenent.getEmail(),mail);
			if(!StringUtils.isBlank(tenent.getEmpManager()))
				attrs.put(tenent.getEmpManager(), empManager);

			// 替换对象的已有属性值
			ctx.modifyAttributes(userDN, DirContext.REPLACE_ATTRIBUTE, attrs);
			connect.close(ctx);
		} catch (Exception e) {
			LOG.error("修改ldap用户失败",e);
		}
	}
	
	/**
	 * emps and tenentIds are parallel lists, so the employee at index i belongs to the tenant at
	 * index i. A size mismatch or an error partway through is only logged, and deletions already
	 * made stay in place.
	 */
	public static void delete(List<OrgEmployee> emps, List<String> tenentIds) {
		try {
			// 按租户分组要删除的用户
			Map<Object,Object> map = new HashMap<>();
			List<OrgEmployee> empTemp = new ArrayList<>();
			for(int i=0 ; i<tenentIds.size() ; i++){
				// Builds one list per tenant id. For a new key the put call registers the new
				// list, and for an existing key it stores the same list again. Example: ids
				// [A,B,A] give A→[e0,e2] and B→[e1].
				if(map.containsKey(tenentIds.get(i))){
					empTemp = (List<OrgEmployee>) map.get(tenentIds.get(i));
					empTemp.add(emps.get(i));
				}else{
					empTemp = new ArrayList<>();
					empTemp.add(emps.get(i));
				}
				map.put(tenentIds.get(i), empTemp);
			}
			TenentConfigService tenentConfigService = (TenentConfigService) SpringContextUtils.getBean("tenentConfigService");
			ConnectLdap connect = new ConnectLdap();
			// One context per tenant, opened with that tenant's stored URL and credentials, serves
			// all of that tenant's deletions.
			for (Map.Entry<Object, Object> entry : map.entrySet()) {
				TenentConfiguration tenentConfiguration = tenentConfigService.findById(entry.getKey().toString());
				DirContext ctx = connect.init(tenentConfiguration.getLdapUrl(), tenentConfiguration.getLdapUser(), tenentConfiguration.getLdapPassword());
				empTemp = (List<OrgEmployee>) entry.getValue();
				for(int i=0 ; i<empTemp.size() ; i++){
					String userDN = tenentConfiguration.getLdapUid() + "=" + empTemp.get(i).getLdapUid() + "," + tenentConfiguration.getLdapBasedn();
					ctx.destroySubcontext(userDN);
				}
				connect.close(ctx);
			}
		} catch (Exception e) {
			LOG.error("删除ldap用户失败",e);
		}
	}
	
	/**
	 * Groups employees the same way as the batch delete and gives every one of them the same
	 * password. The exception is rethrown after logging, so callers see the failure.
	 */
	public static void resetPassword(List<OrgEmployee> emps, List<String> tenentIds, String newPassword) throws Exception {
		try {
			// 按租户分组要重置密码的用户
			Map<Object,Object> map = new HashMap<>();
			List<OrgEmployee> empTemp = new ArrayList<>();
			for(int i=0 ; i<tenentIds.size() ; i++){
				if(map.containsKey(tenentIds.get(i))){
					empTemp = (List<OrgEmployee>) map.get(tenentIds.get(i));
					empTemp.add(emps.get(i));
				}else{
					empTemp = new ArrayList<>();
					empTemp.add(emps.get(i));
				}
				map.put(tenentIds.get(i), empTemp);
			}
			TenentConfigService tenentConfigService = (TenentConfigService) SpringContextUtils.getBean("tenentConfigService");
			ConnectLdap connect = new ConnectLdap();
			for (Map.Entry<Object, Object> entry : map.entrySet()) {
				TenentConfiguration tenentConfiguration = tenentConfigService.findById(entry.getKey().toString());
				DirContext ctx = connect.init(tenentConfiguration.getLdapUrl(), tenentConfiguration.getLdapUser(), tenentConfiguration.getLdapPassword());
				empTemp = (List<OrgEmployee>) entry.getValue();
				for(int i=0 ; i<empTemp.size() ; i++){
					String userDN = tenentConfiguration.getLdapUid() + "=" + empTemp.get(i).getLdapUid() + "," + tenentConfiguration.getLdapBasedn();
					// 创建属性集
					Attributes attrs = new BasicAttributes(true);
					attrs.put("userPassword", newPassword.getBytes("UTF-8"));
					ctx.modifyAttributes(userDN, DirContext.REPLACE_ATTRIBUTE, attrs);
				}
				connect.close(ctx);
			}
		} catch (Exception e) {
			LOG.error("修改ldap用户密码失败",e);
			throw e;
		}
	}
	
	/**
	 * Returns true if the subtree search finds at least one matching entry. A search error is
	 * logged and also returns false, so it looks the same as no match.
	 */
	public static boolean searchByUid(DirContext ctx, String uid, String baesDn) {
		boolean flag =false;
		try {
			// Escaping keeps a uid from changing the filter: "a*(b" becomes "a\2a\28b", so the
			// star matches literally instead of acting as a wildcard.
			String filter = "(&(objectClass=top)(objectClass=organizationalPerson)(uid="+escapeFilterValue(uid)+"))";
			String[] attrPersonArray = { "uid" };
			SearchControls searchControls = new SearchControls();
			searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			searchControls.setReturningAttributes(attrPersonArray);

			// 根节点
			String searchBase = baesDn;

			NamingEnumeration<SearchResult> answer = ctx.search(searchBase, filter.toString(), searchControls);

			if (answer.hasMore()) {
				flag=true;
			}
			return flag;
		} catch (Exception e) {
			LOG.error("查询ldap用户失败",e);
			return flag;
		}
	}
	
	// 转义LDAP过滤器中的特殊字符
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Each of the five special characters becomes a backslash and its two-digit hex code, and
		// every other character is copied unchanged.
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Uses the caller's context and uid attribute name, does not close the context, and logs
	 * errors without rethrowing them.
	 */
	public static void delete(DirContext ctx, String uid, String baesDn, String ldapUidAttr) {
		try {
			String userDN = ldapUidAttr + "=" + uid + "," + baesDn;
			ctx.destroySubcontext(userDN);
		} catch (Exception e) {
			LOG.error("链接ldap失败",e);
		}
	}
	
	/**
	 * The JSON keys are attribute IDs. The random password is added first, so a userPassword key
	 * in the JSON replaces it, because put replaces an attribute with the same ID, compared
	 * case-insensitively here.
	 */
	public static void add(String baseDn, String uid, JSONObject jsonObj, String tenentLdapAttr, DirContext ctx) {
		try {
			// 创建属性集
			Attributes attrs = new BasicAttributes(true);
			Attribute objclass = new BasicAttribute("objectclass");
			// 创建属性值对->将objectclass类型的属性，加入到属性集合
			String[] attrObjectClassPerson = { "inetOrgPerson", "organizationalPerson", "person", "top" };
			Arrays.sort(attrObjectClassPerson);
			for (String ocp : attrObjectClassPerson)
			{
				objclass.add(ocp);
			}
			attrs.put(objclass);

			// 构造要创建的对象的DN
			String userDN = tenentLdapAttr + "=" + uid + "," + baseDn;
			// 设置属性: 初始密码随机生成, 由管理员重置密码后使用
			attrs.put("userPassword", UUID.randomUUID().toString().getBytes("UTF-8"));
			for(Map.Entry<String, Object> entry : jsonObj.entrySet()){
				attrs.put(entry.getKey(),entry.getValue());
			}

			// 所有属性已创建完毕，通过DirContext的createSubcontext()方法创建出对象，这样就完成了对象的添加。
			ctx.createSubcontext(userDN, attrs);
		} catch (Exception e) {
			LOG.error("添加ldap用户失败",e);
		}
	}
	
	/**
	 * Only attributes named in the JSON object are replaced, and all other attributes of the entry
	 * stay unchanged.
	 */
	public static void update(String baseDn, String uid, JSONObject jsonObj, String tenentLdapAttr, DirContext ctx) {
		try {
			// 创建属性集
			Attributes attrs = new BasicAttributes(true);
			String userDN = tenentLdapAttr + "=" + uid + "," + baseDn;
			for(Map.Entry<String, Object> entry : jsonObj.entrySet()){
				attrs.put(entry.getKey(),entry.getValue());
			}

			// 替换对象的已有属性值
			ctx.modifyAttributes(userDN, DirContext.REPLACE_ATTRIBUTE, attrs);
		} catch (Exception e) {
			LOG.error("修改ldap用户失败",e);
		}
	}
	
	/**
	 * The condition string is used as the filter as given, and only the first match is checked.
	 * Its full DN and the password go to authenticateS, and the result is true only if that call
	 * does not throw. No match, a failed bind or a search error all give false.
	 */
	public static boolean verification(DirContext ctx, ConnectLdap connect, String condition, String basedn, String password, String ldapurl) {
		boolean flag = false;
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		try {
			NamingEnumeration en = ctx.search(basedn, condition, constraints);// 查询,判断用户是否存在
			if (en.hasMoreElements()) {
				SearchResult sr = (SearchResult) en.nextElement();
				try {
					String dn = sr.getNameInNamespace();// 获取DN
					connect.authenticateS(ldapurl, dn, password);
					flag =true;
				} catch (Exception e) {
					 flag = false;
				}
			}
		} catch (Exception e) {
			LOG.error("校验ldap密码失败",e);
			flag = false;
		}
		return flag;
	
	}
	
	/**
	 * Replaces userPassword on the DN built from uidAttr, uid and baseDn using the caller's
	 * context, and rethrows after logging so the caller can report the failure.
	 */
	public static void userResetPassword(String uid, String baseDn,String uidAttr, String password, DirContext ctx) throws Exception {
		try {
			String userDN = uidAttr + "=" + uid + "," + baseDn;
			// 创建属性集
			Attributes attrs = new BasicAttributes(true);
			attrs.put("userPassword", password.getBytes("UTF-8"));
			ctx.modifyAttributes(userDN, DirContext.REPLACE_ATTRIBUTE, attrs);
		} catch (Exception e) {
			LOG.error("修改ldap密码失败",e);
			throw e;
		}
	}
}
