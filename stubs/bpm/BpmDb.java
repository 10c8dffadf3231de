// Stand-in for IBM BPM's links to the site's database: its user registry (the program's ORG_EMPLOYEE accounts, LDAP accounts checked against their directory) and its monitor-event emitter (rows in BPM_ORIGINAL_PUSH_MSG).
package bpm;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 与本程序共用的数据库：按ORG_EMPLOYEE的帐号和MD5密码认证BPM用户，并像BPM的监控事件发送器一样写入BPM_ORIGINAL_PUSH_MSG（及其发送日志BPM_ORIGINAL_PUSH_MSG_LOG）
 */
public class BpmDb {

    private final String url;
    private final String user;
    private final String password;
    /** 推送按事件发生的顺序逐条发出（实例启动在其任务之前） */
    private final ExecutorService pusher = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "bpm-push");
        t.setDaemon(true);
        return t;
    });

    public BpmDb(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /** 从系统属性或classpath中的smartforms.properties读取本程序的数据库连接（jdbc.url等） */
    public static BpmDb fromSettings() {
        Properties props = new Properties();
        try (InputStream in = BpmDb.class.getResourceAsStream("/smartforms.properties")) {
            if (in != null) {
                props.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (Exception ex) {
            System.err.println("[bpm] 读取smartforms.properties失败：" + ex);
        }
        return new BpmDb(System.getProperty("jdbc.url", props.getProperty("jdbc.url")),
                System.getProperty("jdbc.username", props.getProperty("jdbc.username", "sa")),
                System.getProperty("jdbc.password", props.getProperty("jdbc.password", "")));
    }

    private Connection connect() throws Exception {
        return DriverManager.getConnection(url, user, password);
    }

    /** 帐号（EMP_NAME或LDAP_UID）和密码是否与ORG_EMPLOYEE中的一致；LDAP帐号按其LDAP数据源绑定验证（BPM与本程序共用同一目录） */
    public boolean authenticate(String name, String psw) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        String sql = "select count(*) from ORG_EMPLOYEE where (lower(EMP_NAME)=? or lower(LDAP_UID)=?) and EMP_PASSWORD=?";
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, name.toLowerCase());
            ps.setString(2, name.toLowerCase());
            ps.setString(3, md5(psw == null ? "" : psw));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getLong(1) > 0 || ldapAuthenticate(conn, name, psw);
            }
        } catch (Exception ex) {
            System.err.println("[bpm] 认证用户时访问数据库失败：" + ex);
            return false;
        }
    }

    /** LDAP帐号：在其绑定的（或第一个）ORG_LDAP_SOURCE中按登录属性或uid属性找到用户，再以其DN和密码绑定 */
    private boolean ldapAuthenticate(Connection conn, String name, String psw) throws Exception {
        if (psw == null || psw.isEmpty()) {
            return false;
        }
        String sql = "select s.LDAP_URL, s.BASE_DN, s.LDAP_ACCOUNT, s.LDAP_PASSWORD, s.LOGIN_ACCOUNT, s.LDAP_UID from ORG_EMPLOYEE e, ORG_LDAP_SOURCE s"
                + " where e.EMP_TYPE='ldap' and (lower(e.EMP_NAME)=? or lower(e.LDAP_UID)=?)"
                + " and (s.ORG_LDAP_ID=e.BIND_LDAP_SOURCE or e.BIND_LDAP_SOURCE is null) order by case when s.ORG_LDAP_ID=e.BIND_LDAP_SOURCE then 0 else 1 end";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, name.toLowerCase());
            ps.setString(2, name.toLowerCase());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return false;
                }
                java.util.Hashtable<String, String> env = new java.util.Hashtable<>();
                env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                env.put(javax.naming.Context.PROVIDER_URL, rs.getString(1));
                env.put(javax.naming.Context.SECURITY_PRINCIPAL, rs.getString(3));
                env.put(javax.naming.Context.SECURITY_CREDENTIALS, rs.getString(4));
                javax.naming.directory.DirContext ctx = new javax.naming.directory.InitialDirContext(env);
                try {
                    javax.naming.directory.SearchControls sc = new javax.naming.directory.SearchControls();
                    sc.setSearchScope(javax.naming.directory.SearchControls.SUBTREE_SCOPE);
                    String filter = "(|(" + rs.getString(5) + "={0})(" + rs.getString(6) + "={0}))";
                    javax.naming.NamingEnumeration<javax.naming.directory.SearchResult> found = ctx.search(rs.getString(2), filter, new Object[]{name}, sc);
                    if (!found.hasMore()) {
                        return false;
                    }
                    env.put(javax.naming.Context.SECURITY_PRINCIPAL, found.next().getNameInNamespace());
                    env.put(javax.naming.Context.SECURITY_CREDENTIALS, psw);
                    new javax.naming.directory.InitialDirContext(env).close();
                    return true;
                } catch (javax.naming.AuthenticationException ex) {
                    return false;
                } finally {
                    ctx.close();
                }
            }
        }
    }

    /**
     * 写一条监控事件
     * @param kind 事件类型，如 bpmnx:PROCESS_STARTED、bpmnx:ACTIVITY_READY
     * @param inst 流程实例
     * @param task 任务（实例事件时为null）
     */
    public void monitorEvent(String kind, BpmEngine.Inst inst, BpmEngine.Task task) {
        String msgId = UUID.randomUUID().toString();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<mon:monitorEvent xmlns:mon=\"http://www.ibm.com/xmlns/prod/websphere/monitoring/7.5\"")
                .append(" xmlns:bpmn=\"http://schema.omg.org/spec/BPMN/2.0\" xmlns:bpmnx=\"http://www.ibm.com/xmlns/bpmnx/20100524/BusinessMonitoring\"")
                .append(" xmlns:wle=\"http://www.ibm.com/xmlns/prod/websphere/lombardi/7.5\" mon:id=\"").append(msgId).append("\">\n")
                .append("<mon:eventPointData>\n")
                .append("<mon:kind mon:version=\"2010-11-11\">").append(kind).append("</mon:kind>\n")
                .append("<mon:time mon:of=\"occurrence\">").append(iso(new Date())).append("</mon:time>\n");
        if (task != null) {
            xml.append("<mon:model mon:type=\"bpmn:userTask\" mon:id=\"").append(esc(task.nodeId)).append("\" mon:version=\"").append(esc(inst.snapshotId)).append("\">\n")
                    .append("<mon:name>").append(esc(task.name)).append("</mon:name>\n")
                    .append("<mon:instance mon:id=\"").append(esc(task.tkiid)).append("\">\n")
                    .append("<mon:state>").append("Closed".equals(task.status) ? "Completed" : "Ready").append("</mon:state>\n")
                    .append("<wle:taskInstanceId>").append(esc(task.tkiid)).append("</wle:taskInstanceId>\n")
                    .append("</mon:instance>\n</mon:model>\n");
        }
        xml.append("<mon:model mon:type=\"bpmn:process\" mon:id=\"").append(esc(inst.bpdId)).append("\" mon:version=\"").append(esc(inst.snapshotId)).append("\">\n")
                .append("<mon:name>").append(esc(inst.bpdName)).append("</mon:name>\n")
                .append("<mon:instance mon:id=\"").append(esc(inst.piid)).append("\">\n")
                .append("<mon:state>").append(esc(inst.executionState)).append("</mon:state>\n")
                .append("</mon:instance>\n</mon:model>\n")
                .append("<mon:model mon:type=\"wle:processApplication\" mon:id=\"").append(esc(inst.processAppId)).append("\" mon:version=\"").append(esc(inst.snapshotId)).append("\">\n")
                .append("<mon:name>").append(esc(inst.processAppName)).append("</mon:name>\n</mon:model>\n")
                .append("</mon:eventPointData>\n</mon:monitorEvent>");
        String sql = "insert into BPM_ORIGINAL_PUSH_MSG (MSG_ID, MSG_BODY, INSTANCE_ID, STATUS, CREATE_TIME, UPDATE_TIME) values (?,?,?,?,?,?)";
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            ps.setString(1, msgId);
            ps.setString(2, xml.toString());
            ps.setString(3, inst.piid);
            ps.setString(4, "unread");
            ps.setTimestamp(5, now);
            ps.setTimestamp(6, now);
            ps.executeUpdate();
            // 事件发送器的发送日志（推送消息日志页面读取）
            try (PreparedStatement log = conn.prepareStatement("insert into BPM_ORIGINAL_PUSH_MSG_LOG (MSG_ID, CREATE_TIME) values (?,?)")) {
                log.setString(1, msgId);
                log.setTimestamp(2, now);
                log.executeUpdate();
            }
            pusher.execute(() -> push(msgId));
        } catch (Exception ex) {
            System.err.println("[bpm] 写入监控事件失败：" + kind + " " + ex);
        }
    }

    /**
     * 像BPM的事件发送器一样通知表单服务解析该消息：调用激活的BPM全局配置中“表单服务地址+表单服务上下文”下的
     * console/bpm/taskInfo/pullOrigMsg.xsp?msgId=（地址的拼接同本程序的推送消息解析器）；失败只记日志，由解析器重试
     */
    private void push(String msgId) {
        String sql = "select BPMFORMS_HOST, BPMFORMS_WEB_CONTEXT from BPM_GLOBAL_CONFIG where CONFIG_STATUS='on' and (CONFIG_TYPE='' or CONFIG_TYPE is null)";
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            if (!rs.next() || rs.getString(1) == null || rs.getString(1).trim().isEmpty()) {
                return;
            }
            String host = rs.getString(1).trim();
            host = host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
            String ctx = rs.getString(2) == null ? "" : rs.getString(2).trim();
            ctx = ctx.isEmpty() || ctx.startsWith("/") ? ctx : "/" + ctx;
            String url = (host + ctx).trim();
            url = (url.endsWith("/") ? url : url + "/") + "console/bpm/taskInfo/pullOrigMsg.xsp?msgId=" + msgId;
            java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            http.setConnectTimeout(5000);
            http.setReadTimeout(60000);
            try (InputStream in = http.getInputStream()) {
                System.out.println("[bpm] 推送 " + msgId + " → " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } finally {
                http.disconnect();
            }
        } catch (Exception ex) {
            System.err.println("[bpm] 推送消息失败（由推送消息解析器重试）：" + msgId + " " + ex);
        }
    }

    static String iso(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(date);
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
