/*
 * Copies user entries from every configured LDAP source into OrgEmployee rows. The no-argument
 * insert walks each OrgLdapSource, binds through ConnectLdap, and searches the subtree under the
 * source's base DN for entries that hold the login attribute. It maps the attribute names
 * configured on the source onto a new OrgEmployee and hands each one, with a running count, to
 * insert(OrgEmployee, int). That method either saves the row or merges it into an existing LDAP
 * employee with the same name, and uses the count to flush the Hibernate session in batches.
 */
package com.taldelor.smartforms.ldap;

import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.OrgLdapSource;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.OrgLdapSourceService;
import com.taldelor.smartforms.service.SysConfigurationService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.PagedResultsResponseControl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserSync extends BaseDataService
{
    private static final Logger LOG = LoggerFactory.getLogger(UserSync.class);
    @Autowired
    private SysConfigurationService sysConfigurationService;
    @Autowired
    private OrgLdapSourceService orgLdapSourceService;
    
    /**
     * Scans the response controls for a paged-results control and returns its cookie; if several
     * are present the last one wins, and a null array, no such control or a null cookie all give
     * an empty array rather than null, so a caller can test for length zero.
     */
    public byte[] parseControls(Control[] controls)
            throws NamingException
    {
        byte[] cookie = null;
        if (controls != null) {
            for (int i = 0; i < controls.length; i++) {
                if ((controls[i] instanceof PagedResultsResponseControl)) {
                    PagedResultsResponseControl prrc = (PagedResultsResponseControl)controls[i];
                    cookie = prrc.getCookie();
                }
            }
        }
        return cookie == null ? new byte[0] : cookie;
    }

    /**
     * Runs one full pass per LDAP source in turn; a failure to connect or search throws out of
     * this method and stops the remaining sources, while failures storing a single user are
     * absorbed by the two-argument insert.
     */
    public void insert()throws Exception  {
        List<OrgLdapSource> ldapSources = orgLdapSourceService.getAllLdapSources();
        for(OrgLdapSource ldapSource :ldapSources) {
            LOG.info("开始读取ldap用户数据");
            List<OrgEmployee> result = new ArrayList<OrgEmployee>();
            ConnectLdap connect = new ConnectLdap();
            // Running count of entries read from this source, passed on to drive the session flush
            // every 50 entries.
            int totalResults =0;
            String LdapUrl =ldapSource.getLdapUrl();
            String binduser =ldapSource.getLdapAccount();
            String bindpwd =ldapSource.getLdapPassword();
            String basedn =ldapSource.getBasedn();
            String cn =ldapSource.getLoginAccount();
            // Concatenating with an empty string turns a null getter result into the text "null",
            // which is then used as the attribute name to look up.
            String uid =ldapSource.getLdapUid()+"";
            String mail = ldapSource.getLdapEmail()+"";
            String sn =ldapSource.getLdapName()+"";
            String manager=ldapSource.getManager()+"";

            LOG.info("begin connection to ldap LdapUrl= " + LdapUrl);
            LOG.info("begin connection to ldap binduser= " + binduser);
            LOG.info("begin connection to ldap bindpwd= ******");
            LOG.info("begin connection to ldap basedn= " + basedn);
            LOG.info("begin connection to ldap cn= " + cn);
            LOG.info("begin connection to ldap ");
            DirContext ctx = connect.init(LdapUrl,binduser, bindpwd);
            SearchControls constraints = new SearchControls();
            // Value 2 is SearchControls.SUBTREE_SCOPE, so the search covers the base DN and every
            // entry below it.
            constraints.setSearchScope(2);
            LOG.info("begin connection to ldap  success" );
            LOG.info("begin connection to ldap  get the user");
            LOG.info("begin to  get the ldap user ");

            // With cn holding "uid", the filter becomes "uid=*" and matches every entry that has
            // any value for the login attribute.
            NamingEnumeration<SearchResult> results = ctx.search(basedn,
                    cn + "=*", constraints);
            while ((results != null) && (results.hasMoreElements())) {
                SearchResult sr = (SearchResult)results.next();
                Attribute cnAttribute = sr.getAttributes().get(cn);
                Attribute uidAttribute = sr.getAttributes().get(uid);
                Attribute emailAttribute =sr.getAttributes().get(mail);
                Attribute snAttribute =sr.getAttributes().get(sn);
                Attribute managerAttribute =sr.getAttributes().get(manager);
                // A missing attribute yields null here and leaves the matching employee field
                // unset; for multi-valued attributes only the first value is taken.
                Object cnVlaue = cnAttribute ==null ? null:cnAttribute.get();
                Object uidVlaue = uidAttribute ==null ? null:uidAttribute.get();
                Object emailVlaue = emailAttribute ==null ? null:emailAttribute.get();
                Object managerValue = managerAttribute ==null ? null:managerAttribute.get();
                Object snValue = null;
                // The name attribute is handled differently: with two or more values the second
                // one (index 1) is used, so values "Li" and "Lei" give the nickname "Lei"; with a
                // single value that value is used.
                if(snAttribute !=null){
                    if(snAttribute.size() >1 ) {
                        snValue = snAttribute.get(1);
                    }else {
                        snValue = snAttribute.get();
                    }
                }
                OrgEmployee orgEmployee = new OrgEmployee();
                orgEmployee.setCreateTime(new Timestamp(System.currentTimeMillis()));
                orgEmployee.setUpdateTime(new Timestamp(System.currentTimeMillis()));

                // A fresh random employee number is built for every entry; it is kept only when
                // the row is new, because an existing match keeps its own number.
                orgEmployee.setEmpNum("empid:"+ UUID.randomUUID().toString());
                if( cnVlaue !=null) {
                orgEmployee.setEmpName(cnVlaue.toString());
                }
                if(managerValue !=null) {
                    orgEmployee.setEmpManager(managerValue.toString());
                }
                if( uidVlaue !=null) {
                    orgEmployee.setLdapUid(uidVlaue.toString());
                }
                if(snValue !=null) {
                    orgEmployee.setNickName(snValue.toString());
                }
                if(emailVlaue !=null) {
                    orgEmployee.setEmail(emailVlaue.toString());
                }
                // The base DN, not a user attribute, is stored as the LDAP name, tying the row to
                // the branch it was read from.
                orgEmployee.setLdapName(basedn);
                orgEmployee.setEmpType("ldap");
                orgEmployee.setBindLdapSource(ldapSource.getOrgLdapId());
                LOG.info(" begin insert " + orgEmployee.getEmpName() + ", count=" + (totalResults +1));
                // Incremented before the call, so the first entry is passed as 1 and the fiftieth
                // as 50.
                totalResults++;
                insert(orgEmployee,totalResults);
            }
            LOG.info("end load ldap data  =========");
            ctx.close();
            LOG.info("读取ldap用户数据结束,从ldap读取到"+ result.size()+"条数据");
        }
    }

    /**
     * Matches on empType 'ldap' and empName, so two directory entries with the same login value
     * end up in one row, with the later entry's data winning. Any exception is logged and
     * swallowed, so the outer loop carries on with the next entry.
     */
    public void insert(OrgEmployee orgEmployee,int totalResults )
    {
        try {
            LOG.info("读取ldap用户数据开始写入数据库");
            LOG.info("读取ldap:"+orgEmployee.getEmpName()+"用户数据开始写入数据库");
                List<OrgEmployee> existOrgEmployee = gdao.queryHQL("from OrgEmployee where empType='ldap' and empName=?", orgEmployee.getEmpName());
                if (existOrgEmployee.size() == 0) {
                    gdao.save(orgEmployee);
                }else{
                    // Only the first match is merged; its creation time and employee number stay
                    // as stored.
                    OrgEmployee employee = existOrgEmployee.get(0);
                    employee.setUpdateTime(new Timestamp(System.currentTimeMillis()));
                        employee.setEmpName(orgEmployee.getEmpName());
                    // Uid, nickname, email and LDAP name overwrite stored values only when the
                    // directory supplied them, whereas manager, bound source and type below are
                    // always copied, so a missing manager clears the stored one.
                    if(orgEmployee.getLdapName()!=null) {
                        employee.setLdapName(orgEmployee.getLdapName());
                    }
                    if(orgEmployee.getLdapUid()!=null) {
                        employee.setLdapUid(orgEmployee.getLdapUid());
                    }
                    if(orgEmployee.getNickName()!=null) {
                        employee.setNickName(orgEmployee.getNickName());
                    }
                    if(orgEmployee.getEmail()!=null) {
                        employee.setEmail(orgEmployee.getEmail());
                    }
                    employee.setBindLdapSource(orgEmployee.getBindLdapSource());
                    employee.setEmpManager(orgEmployee.getEmpManager());
                    employee.setEmpType(orgEmployee.getEmpType());
                    gdao.update(employee);
                    LOG.info("读取ldap用户数据写入数据库结束");
                }
            // Flush and clear the session periodically to bound memory use during large syncs.
            if (totalResults % 50 == 0) {
                // Flush must come before clear, or the pending saves and updates held in the
                // session would be dropped; counts 50, 100, 150 trigger it, 49 does not.
                gdao.getSession().flush();
                gdao.getSession().clear();
            }
        } catch (Exception e) {
            LOG.error("ldap 同步用户异常", e);
        }
    }

    public static void main(String[] args) throws Exception
    {
        UserSync userSync = new UserSync();
        userSync.insert();
    }
}
