/*
 * Sends workflow email notifications for form documents, driven by per-activity rules that are
 * stored here and looked up by activity id. A rule supplies recipients, title and content with
 * {field} placeholders, which are filled from the document's data map. Content is HTML-escaped;
 * title and recipients are not. Reminders for received tasks go through startNotificationRule and
 * startSendMail, which use sent-record history to throttle repeats. The submit and pass-by paths
 * send at once on a background thread, and defaultPassBy also grants read rights, writes pass-by
 * records and can push a webhook. Mail goes through MailUtil with the "syscfg" SMTP settings, or
 * through a class or Groovy script named in the rule's reflection field.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmActivityDefaultPassBy;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmEmailNotification;
import com.taldelor.smartforms.entity.bpm.BpmEmailNotificationRecord;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmPassBy;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.DatDocumentRightService;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.GroovyEngineService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.SysConfigurationService;
import com.taldelor.smartforms.service.WebHookService;
import com.taldelor.smartforms.utils.DatDocumentUtil;
import com.taldelor.smartforms.utils.MailUtil;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Bpm活动邮件通知规则维护
 */
@Service
public class BpmEmailNotificationService extends BaseDataService {

	private static final Logger LOG = LoggerFactory.getLogger(BpmEmailNotificationService.class);

	/**
	 * Kept because the BaseDataService subclass may be serialized.
	 */
	private static final long serialVersionUID = 1L;

	@Autowired
	private BpmTaskInfoService bpmTaskInfoService;
	@Autowired
	private BpmActivityMetaService bpmActivityMetaService;
	@Autowired
	private OrgEmployeeService orgEmployeeService;
	@Autowired
	private BpmEmailNotificationRecordService bpmEmailNotificationRecordService;
	@Autowired
	private SysConfigurationService sysConfigurationService;
	@Autowired
	private DatDocumentService datDocumentService;
	@Autowired
	private DatDocumentRightService datDocumentRightService;
	@Autowired
	private BpmPassByService bpmPassByService;
	@Autowired
	private WebHookService webHookService;
	@Autowired
	private BpmInstanceInfoService bpmInstanceInfoService;
	@Autowired
	private BpmGlobalConfigService bpmGlobalConfigService;
	@Autowired
	private GroovyEngineService groovyEngineService;

	/**
	 * 保存或更新BpmEmailNotification
	 * 
	 * @param bpmEmailNotification
	 */
	public void createOrUpdate(BpmEmailNotification bpmEmailNotification) {
		// Only the first row for an activity is used, here and in getBpmEmailNotification, so one
		// rule per activity is assumed.
		List<BpmEmailNotification> bpmEmailNotifications = gdao.queryHQL("from BpmEmailNotification where activityId=?", bpmEmailNotification.getActivityId());
		bpmEmailNotification.setUpdateTime(new Date());
		bpmEmailNotification.setCreateTime(new Date());
		// A fresh enId is set on every call, but on update copyProperties skips enId, creator and
		// createTime. An existing rule therefore keeps its enId, and its sent records stay linked
		// to it.
		bpmEmailNotification.setEnId("emailNotification:" + UUID.randomUUID().toString());
		if (bpmEmailNotifications.isEmpty()) {
			gdao.save(bpmEmailNotification);
		} else {
			BpmEmailNotification tmp = bpmEmailNotifications.get(0);
			BeanUtils.copyProperties(bpmEmailNotification, tmp, new String[] { "creator", "createTime", "enId" });
			gdao.update(tmp);
		}
	}

	/**
	 * 通过activityId获取对象
	 * 
	 * @param activityId
	 * @return
	 */
	public BpmEmailNotification getBpmEmailNotification(String activityId) {
		// Returns null when the activity has no rule; callers treat that as no mail, or as default
		// title and content.
		List<BpmEmailNotification> bpmEmailNotifications = gdao.queryHQL("from BpmEmailNotification where activityId=?", activityId);
		if (bpmEmailNotifications.isEmpty()) {
			return null;
		} else {
			BpmEmailNotification bpm = bpmEmailNotifications.get(0);
			return bpm;
		}
	}

	/**
	 * 遍历已接收的任务，执行活动邮件通知规则
	 */
	public void startActivityNotification() {
		// Each task is handled in its own try block, so one failing document or mail only logs an
		// error and the loop goes on.
		List<BpmTaskInfo> bpmTaskInfos = bpmTaskInfoService.getAllReceivedTask();
		for (BpmTaskInfo bpmTaskInfo : bpmTaskInfos) {
			try {
				String documentId = bpmTaskInfo.getDocumentId();
				String nodeId = bpmTaskInfo.getNodeId();
				String snapshotId = bpmTaskInfo.getSnapshotBpdId();
				BpmActivityMeta bpmActivityMeta = bpmActivityMetaService.getBpmActivityMeta(nodeId, snapshotId);
				// Rules apply only when the activity metadata has emailNotification set to
				// "enabled", in any case.
				if (bpmActivityMeta != null && "enabled".equalsIgnoreCase(bpmActivityMeta.getEmailNotification())) {

					Map<String, Object> data = datDocumentService.getDocumentById(documentId);
					startNotificationRule(bpmActivityMeta, bpmTaskInfo, data, documentId);
				}
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * 处理表单数据替换
	 * 
	 * @param conent
	 * @param data
	 * @return
	 */
	public String pasePlaceholder(String conent, Map<String, Object> data) {
		return replacePlaceholders(conent, data, false);
	}

	/**
	 * 处理HTML邮件正文中的表单数据替换，替换值按HTML文本编码
	 * 
	 * @param conent
	 * @param data
	 * @return
	 */
	private String pasePlaceholderHtml(String conent, Map<String, Object> data) {
		return replacePlaceholders(conent, data, true);
	}

	/**
	 * Shared by pasePlaceholder and pasePlaceholderHtml. A blank template or null data comes back
	 * unchanged.
	 */
	private String replacePlaceholders(String conent, Map<String, Object> data, boolean escapeHtml) {
		if (StringUtils.isNotBlank(conent) && data != null) {

			// Matches a brace pair with no closing brace inside, such as {applicant} in "Dear
			// {applicant}".
			String regEx = "\\{[^}]*\\}";
			Pattern pat = Pattern.compile(regEx);
			// The matcher scans the original template, so it still finds every placeholder while
			// conent is rewritten below.
			Matcher mat = pat.matcher(conent);
			while (mat.find()) {
				String tmp = mat.group(0);
				tmp = tmp.replaceAll("\\{", "");
				tmp = tmp.replaceAll("\\}", "");
				// A key missing from data becomes the text "null", because a null value is
				// concatenated with "". For example, {dept} with no dept entry renders as "null".
				String value = data.get(tmp) + "";
				if (escapeHtml) {
					value = StringEscapeUtils.escapeHtml4(value);
				}
				// Replaces every occurrence of this placeholder at once, so a later match of the
				// same key changes nothing more. quoteReplacement keeps $ and \ in the value from
				// being read as group references.
				conent = conent.replaceAll("\\{" + tmp + "\\}", Matcher.quoteReplacement(value));
			}
			return conent;
		} else {
			return conent;
		}

	}

	/**
	 * 开始执行邮件规则
	 * 
	 * @param bpmActivityMeta
	 * @param bpmTaskInfo
	 * @param data
	 * @param documentId
	 * @throws Exception
	 */
	public void startNotificationRule(BpmActivityMeta bpmActivityMeta, BpmTaskInfo bpmTaskInfo, Map<String, Object> data, String documentId) throws Exception {

		BpmEmailNotification bpmEmailNotification = getBpmEmailNotification(bpmActivityMeta.getActivityId());

		// Without a rule's recipients, the mail goes to the address of the employee assigned to
		// the task.
		OrgEmployee orgEmployee = orgEmployeeService.getUser(bpmTaskInfo.getAssignedTo());
		String recipients = orgEmployee.getEmail();
		String title = "\u60a8\u6709\u4e00\u6761\u5f85\u529e\u6d88\u606f";
		String content = "\u60a8\u6709\u4e00\u6761\u5f85\u529e\u6d88\u606f\u9700\u8981\u60a8\u53bb\u5904\u7406";
		// startTime is a delay in minutes after the task's creation, and interval is the minutes
		// between repeat mails. Interval defaults to 30 when the rule stores 0.
		double startTime = 0;
		double interval = 30;
		boolean sendEmialFag = false;
		// When no rule exists for the activity, this method sends nothing.
		if (bpmEmailNotification != null) {
			if (StringUtils.isNotBlank(bpmEmailNotification.getRecipients())) {
				recipients = pasePlaceholder(bpmEmailNotification.getRecipients(), data);
			}
			if (StringUtils.isNotBlank(bpmEmailNotification.getTitle())) {
				title = pasePlaceholder(bpmEmailNotification.getTitle(), data);
			}
			if (StringUtils.isNotBlank(bpmEmailNotification.getContent())) {
				content = pasePlaceholderHtml(bpmEmailNotification.getContent(), data);
			}

			startTime = bpmEmailNotification.getStartTime();

			if (bpmEmailNotification.getInterval() != 0) {
				interval = bpmEmailNotification.getInterval();
			}

			Timestamp createTime = bpmTaskInfo.getCreateTime();
			Timestamp nowTime = new Timestamp(System.currentTimeMillis());
			// Whole minutes since the task was created; integer division truncates, so 89 seconds
			// counts as 1.
			long minutes = (nowTime.getTime() - createTime.getTime()) / (1000 * 60);
			// Example: with startTime 60, a task created 45 minutes ago is skipped, and at 60
			// minutes or later it sends. With startTime 0 it sends at once.
			if (startTime == 0 || minutes >= startTime) {
				sendEmialFag = true;
			}

			if (sendEmialFag) {

				this.startSendMail(recipients, title, content, interval, documentId, bpmEmailNotification.getEnId(), bpmEmailNotification.getReflection(), bpmEmailNotification.getRepeat());
			}
		}

	}

	/**
	 * 开始发送邮件
	 * 
	 * @param recipients
	 * @param title
	 * @param content
	 * @param interval
	 * @param documentId
	 * @param enId
	 * @param reflection
	 * @param repeat
	 * @throws Exception
	 */
	public void startSendMail(String recipients, String title, String content, double interval, String documentId, String enId, String reflection, String repeat) throws Exception {
		recipients = recipients.replace(";", ",");
		String[] emails = recipients.split(",");

		for (String em : emails) {
			boolean sendEmialFag = false;
			// The latest record for this rule, address and document decides whether to send again.
			BpmEmailNotificationRecord record = bpmEmailNotificationRecordService.getLatestRecord(enId, em, documentId);
			if (record != null) {
				Timestamp nowTime = new Timestamp(System.currentTimeMillis());
				Timestamp latestTime = record.getCreateTime();
				long latest = (nowTime.getTime() - latestTime.getTime()) / (1000 * 60);
				// Example: interval 30 with the last mail 20 minutes ago skips. At 40 minutes it
				// sends only if repeat is "enabled". Without repeat, an address that already has a
				// record never gets another mail.
				if (latest >= interval) {
					sendEmialFag = true;
					if (!"enabled".equalsIgnoreCase(repeat)) {
						sendEmialFag = false;
					}
				}
			} else {
				sendEmialFag = true;
			}
			if (sendEmialFag) {
				this.email(em, title, content, reflection);
				// The record is written only after email returns. If email throws, the loop stops
				// and the exception goes to the caller.
				bpmEmailNotificationRecordService.create(recipients, title, content, enId, documentId);
			}

		}
	}

	/**
	 * 发送邮件，指定了反射类时调用该java类发送
	 * 
	 * @param address
	 * @param title
	 * @param content
	 * @param reflection
	 * @throws Exception
	 */
	public void email(String address, String title, String content, String reflection) throws Exception {
		// Server, port, sender, account and password all come from the "syscfg" system
		// configuration.
		Map<String, Object> config = sysConfigurationService.getSysConfiguration("syscfg");

		if (StringUtils.isBlank(reflection)) {
			String result = MailUtil.sendMail(config.get("SMTPAddress").toString(), config.get("port").toString(), config.get("email").toString(), config.get("account").toString(), config.get("password").toString(), address.trim(), title, content, true, false);
			JSONObject jsoResult = new JSONObject(result);
			// MailUtil reports its result as JSON. A missing or false "success" is logged and
			// thrown, so startSendMail writes no record for that address.
			if (!jsoResult.optBoolean("success", false)) {
				LOG.error("\u90ae\u4ef6\u53d1\u9001\u5931\u8d25" + result);
				throw new Exception(result);
			}
		} else {
			// The named class must have a public no-argument constructor.
			Class<?> clz = Class.forName(reflection);
			Object obj = clz.newInstance();
			// 获取要执行的方法
			Method m = obj.getClass().getDeclaredMethod("execute", String.class, String.class, String.class, String.class, String.class);
			String account = config.get("account") + "";
			String password = config.get("password") + "";
			// Arguments go in this order: account, password, address, title, content.
			m.invoke(obj, new Object[] { account, password, address, title, content });
		}
	}

	/**
	 * 提交人员邮件通知
	 * 
	 * @param nodeId
	 * @param snapshotId
	 * @param documentId
	 * @param taskId
	 */
	public void submitEmailNotification(String nodeId, String snapshotId, String documentId, String taskId) {

		BpmActivityMeta bpmActivityMeta = bpmActivityMetaService.getBpmActivityMeta(nodeId, snapshotId);
		Map<String, Object> data = datDocumentService.getDocumentById(documentId);
		if (data != null) {
			// Adds the task id to the data so that templates can use {__taskId}.
			data.put("__taskId", taskId);
		}

		if (bpmActivityMeta != null && "enabled".equalsIgnoreCase(bpmActivityMeta.getEmailNotification())) {
			BpmEmailNotification bpmEmailNotification = getBpmEmailNotification(bpmActivityMeta.getActivityId());

			// Without a rule's recipients, the address list stays empty.
			String recipients = "";
			String title = "\u60a8\u6709\u4e00\u6761\u5f85\u529e\u6d88\u606f";
			String content = "\u60a8\u6709\u4e00\u6761\u5f85\u529e\u6d88\u606f\u9700\u8981\u60a8\u53bb\u5904\u7406";
			if (bpmEmailNotification != null) {
				if (StringUtils.isNotBlank(bpmEmailNotification.getRecipients())) {
					recipients = pasePlaceholder(bpmEmailNotification.getRecipients(), data);
				}
				if (StringUtils.isNotBlank(bpmEmailNotification.getTitle())) {
					title = pasePlaceholder(bpmEmailNotification.getTitle(), data);
				}
				if (StringUtils.isNotBlank(bpmEmailNotification.getContent())) {
					content = pasePlaceholderHtml(bpmEmailNotification.getContent(), data);
				}
			}
			// 系统参数

			Map<String, Object> config = sysConfigurationService.getSysConfiguration("syscfg");
			final String SMTPAddress = config.get("SMTPAddress") + "";
			final String port = config.get("port") + "";
			final String email = config.get("email") + "";
			final String account = config.get("account") + "";
			final String password = config.get("password") + "";
			final String recipient_tmp = recipients;
			final String title_tmp = title;
			final String content_tmp = content;

			try {
				// Any exception from here on, including one from the reflective or Groovy call, is
				// only logged, so the submit is not interrupted.
				String reflection = bpmEmailNotification.getReflection();
				if (StringUtils.isNotBlank(reflection)) {

					// A reflection value starting with "GroovyScript" goes to the Groovy engine
					// with the same five arguments; any other value is loaded as a Java class.
					if (reflection.startsWith("GroovyScript")) {//如果是GroovyScript开头的认为是脚本类
						// 脚本类
						groovyEngineService.execute(reflection, account, password, recipient_tmp, title_tmp, content_tmp);
					} else {
						Class<?> clz = Class.forName(reflection);
						Object obj = clz.newInstance();
						// 获取要执行的方法
						Method md = obj.getClass().getDeclaredMethod("execute", String.class, String.class, String.class, String.class, String.class);

						// The whole recipient string is passed as is. Unlike startSendMail, it is
						// not split per address and no send record is kept.
						md.invoke(obj, new Object[] { account, password, recipient_tmp, title_tmp, content_tmp });
					}
				} else {
					// Sending runs on a new thread, so the caller does not wait on SMTP. Failures
					// there are only logged and never reach the caller.
					Runnable r = new Runnable() {
						public void run() {
							try {
								String result = MailUtil.sendMail(SMTPAddress, port, email, account, password, recipient_tmp, title_tmp, content_tmp, true, false);
								JSONObject jsoResult = new JSONObject(result);
								if (!jsoResult.optBoolean("success", false)) {
									LOG.error("\u90ae\u4ef6\u53d1\u9001\u5931\u8d25" + result);
								}
							} catch (Exception e) {
								LOG.error("\u90ae\u4ef6\u53d1\u9001\u5931\u8d25", e);
							}
						}
					};
					// A new thread is started for each call, with no pool.
					Thread t = new Thread(r);
					t.start();
				}
			} catch (Exception e) {
				LOG.error("\u90ae\u4ef6\u53d1\u9001\u5931\u8d25", e);
			}
		}
	}

	/**
	 * 提交时默认设置传阅人
	 * 
	 * @param activityId
	 * @param data
	 * @param documentId
	 * @param curUserNum
	 * @param taskId
	 */
	public void defaultPassBy(String activityId, Map<String, Object> data, String documentId, String curUserNum, String taskId) {

		OrgEmployee curEmp = orgEmployeeService.getUser(curUserNum);
		// Task name and instance id come from the first task row for taskId, and stay empty when
		// there is none.
		List<BpmTaskInfo> bpmTaskInfos = bpmTaskInfoService.getTaskInfoByTaskId(taskId);
		String taskName = "";
		String instanceId = "";
		if (bpmTaskInfos.size() > 0) {
			taskName = bpmTaskInfos.get(0).getTaskName();
			instanceId = bpmTaskInfos.get(0).getInstanceId();
		}

		/***
		 * 先获取默认设置传阅内容
		 **/

		List<OrgEmployee> users = new ArrayList<OrgEmployee>();

		String title = "\u60a8\u6709\u4e00\u6761\u5f85\u9605\u6d88\u606f";
		String content = "\u60a8\u6709\u4e00\u6761\u5f85\u9605\u6d88\u606f\u9700\u8981\u60a8\u53bb\u5904\u7406";
		String dynamic = "";
		// Each default pass-by row adds users. Title, content and the dynamic expression are taken
		// from the last row where they are not blank.
		List<BpmActivityDefaultPassBy> bpmActivityDefaultPassBys = gdao.queryHQL("from BpmActivityDefaultPassBy where bpmActivityMeta=?", activityId);
		if (bpmActivityDefaultPassBys != null) {
			for (BpmActivityDefaultPassBy tmp : bpmActivityDefaultPassBys) {
				String rightObjectType = tmp.getOrganizeType();
				String rightObjectId = tmp.getOrganizeObjId();
				if (StringUtils.isNotBlank(tmp.getTitle())) {
					title = tmp.getTitle();
				}
				if (StringUtils.isNotBlank(tmp.getContent())) {
					content = tmp.getContent();
				}
				if (StringUtils.isNotBlank(tmp.getDynamic())) {
					dynamic = tmp.getDynamic();
				}
				if ("employee".equals(rightObjectType)) {

					// For "employee" rows, organizeObjId is an employee number. An unknown number
					// is skipped.
					OrgEmployee employee = orgEmployeeService.getUser(rightObjectId);
					if (employee != null) {
						users.add(employee);
					}
				}
				if ("department".equals(rightObjectType)) {
					// For "department" rows, every employee whose empDept equals the id is added.
					// For "role" rows, every member of the role is added. One person can be added
					// more than once.
					List<OrgEmployee> orgEmployees = gdao.queryHQL("from OrgEmployee where empDept=?", rightObjectId);
					users.addAll(orgEmployees);
				}

				if ("role".equals(rightObjectType)) {
					String hql = " from OrgEmployee where empNum  in(select empNum from OrgRoleMember where roleNum=? )";
					List<OrgEmployee> orgEmployees = gdao.queryHQL(hql, rightObjectId);
					users.addAll(orgEmployees);
				}
			}
		}

		/***
		 * 在获取动态传阅人员 原则是先默认传阅后获取动态传阅
		 **/
		if (StringUtils.isNotBlank(dynamic)) {
			// Dynamic recipients are resolved after the defaults. After placeholder filling, the
			// expression is a list of employee numbers or email addresses separated by ";" or ",".
			dynamic = pasePlaceholder(dynamic, data);
			if (StringUtils.isNotBlank(dynamic)) {
				// 获取人员邮件
				dynamic = dynamic.replace(";", ",");
				String[] empIds = dynamic.split(",");
				for (String empId : empIds) {
					// 不是邮件时按人员编号查找
					if (!this.isEmail(empId)) {
						OrgEmployee employee = orgEmployeeService.getUser(empId);
						if (employee != null) {
							users.add(employee);
						}
					} else {
						// A bare address gets a transient employee whose number and name are
						// "dynamicEmail", so it goes through the same loop below.
						OrgEmployee employee = new OrgEmployee();
						employee.setEmail(empId);
						employee.setEmpNum("dynamicEmail");
						employee.setEmpName("dynamicEmail");
						users.add(employee);
					}
				}
			}
		}

		DatDocument datdoc = datDocumentService.load(documentId);
		String docTitle = DatDocumentUtil.getItemValueByString(datdoc.getDocumentData(), "docTitle");
		// docTitle falls back to a fixed placeholder text for the webhook when the document has no
		// title.
		docTitle = StringUtils.isBlank(docTitle) ? "-\u65e0\u6807\u9898-" : docTitle;

		String creatorName = "";
		BpmInstanceInfo instInfo = bpmInstanceInfoService.load(documentId);
		if (instInfo != null) {
			OrgEmployee orgemp = orgEmployeeService.getUser(instInfo.getCreator());
			if (orgemp != null) {
				creatorName = orgemp.getNickName();
			}
		}

		// Title and content are filled once from the document data and shared by all recipients.
		title = pasePlaceholder(title, data);
		content = pasePlaceholderHtml(content, data);
		List<String> taskOwners = new ArrayList<String>();
		for (OrgEmployee orgEmployee : users) {
			String employeeEmail = orgEmployee.getEmail();
			String empNum = orgEmployee.getEmpNum();
			// Every collected user goes into the webhook owner list, including those without an
			// email.
			taskOwners.add(orgEmployee.getEmpName());
			LOG.info("\u53d1\u9001\u90ae\u4ef6\u4eba\u5458id:" + empNum + "  \u90ae\u4ef6\u8d26\u6237:" + employeeEmail);
			if (StringUtils.isNotBlank(employeeEmail)) {

				// 设置阅读权限//
				datDocumentRightService.save(empNum, documentId, empNum, "employee", "read", null);

				List<BpmPassBy> passbyList = new ArrayList<BpmPassBy>();
				BpmPassBy passby = new BpmPassBy();
				passby.setDocumentId(documentId);
				passby.setCreator(curUserNum);
				passby.setFromUserId(curUserNum);
				passby.setFromUserName(curEmp.getNickName());
				passby.setNote("\u63d0\u4ea4\u65f6\u4f20\u9605");
				passby.setTaskId(taskId);
				passby.setTaskName(taskName);
				passby.setToUserId(orgEmployee.getEmpNum());
				passby.setToUserName(orgEmployee.getNickName());
				passby.setInstanceId(instanceId);
				passbyList.add(passby);
				// Each user gets a separate one-element create call.
				bpmPassByService.create(passbyList);
				LOG.info("\u8bbe\u7f6e\u9605\u8bfb\u6743\u9650:" + empNum + "  \u6587\u6863:" + documentId);
				// The configuration is read again for each recipient, and each mail runs on its
				// own thread.
				Map<String, Object> config = sysConfigurationService.getSysConfiguration("syscfg");
				final String SMTPAddress = config.get("SMTPAddress") + "";
				final String port = config.get("port") + "";
				final String email = config.get("email") + "";
				final String account = config.get("account") + "";
				final String password = config.get("password") + "";
				final String recipient_tmp = employeeEmail;
				final String title_tmp = title;
				final String content_tmp = content;
				try {
					Runnable r = new Runnable() {
						public void run() {
							try {
								String result = MailUtil.sendMail(SMTPAddress, port, email, account, password, recipient_tmp, title_tmp, content_tmp, true, false);
								JSONObject jsoResult = new JSONObject(result);
								if (!jsoResult.optBoolean("success", false)) {
									LOG.error("\u90ae\u4ef6\u53d1\u9001\u5931\u8d25" + result);
								}
							} catch (Exception e) {
								LOG.error("\u90ae\u4ef6\u53d1\u9001\u5931\u8d25", e);
							}
						}
					};
					Thread t = new Thread(r);
					t.start();
				} catch (Exception e) {
					LOG.error("\u90ae\u4ef6\u53d1\u9001\u5931\u8d25", e);
				}
			} else {
				LOG.error("\u77e5\u4f1a\u90ae\u4ef6\u53d1\u9001\u5931\u8d25" + orgEmployee.getEmpName() + "\u7684\u90ae\u4ef6\u4fe1\u606f\u4e3a\u7a7a");
			}
		}
		// Unlike the emailNotification checks above, this one is case-sensitive. The webhook fires
		// once after all users are processed and carries the HTML-escaped content.
		BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();
		if ("enabled".equals(bpmcfg.getPushWebhook())) {
			webHookService.sendWebHook("\u5f85\u9605", creatorName, taskId, documentId, bpmGlobalConfigService.combineFormWebctxPath(bpmcfg), content, docTitle, taskOwners);
		}

	}

	/**
	 * 判断是否是邮件
	 * 
	 * @param email
	 * @return
	 */
	public static boolean isEmail(String email) {
		// Null and empty input return false without reaching the pattern.
		if (email == null || "".equals(email))
			return false;
		Pattern p = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*"); // 简单
		Matcher m = p.matcher(email);
		return m.matches();
	}

	/**
	 * 传阅电子邮件通知
	 * 
	 * @param nodeId
	 * @param snapshotId
	 * @param documentId
	 * @param recipients
	 */
	public void passByEmailNotification(String nodeId, String snapshotId, String documentId, String recipients) {

		// Recipients come from the caller, and only title and content come from the rule. Nothing
		// is sent unless the activity has emailNotification enabled.
		BpmActivityMeta bpmActivityMeta = bpmActivityMetaService.getBpmActivityMeta(nodeId, snapshotId);
		if (bpmActivityMeta != null && "enabled".equalsIgnoreCase(bpmActivityMeta.getEmailNotification())) {
			Map<String, Object> data = datDocumentService.getDocumentById(documentId);
			BpmEmailNotification bpmEmailNotification = getBpmEmailNotification(bpmActivityMeta.getActivityId());

			String title = "\u60a8\u6709\u4e00\u6761\u5f85\u529e\u6d88\u606f";
			String content = "\u60a8\u6709\u4e00\u6761\u5f85\u529e\u6d88\u606f\u9700\u8981\u60a8\u53bb\u5904\u7406";
			if (bpmEmailNotification != null) {

				if (StringUtils.isNotBlank(bpmEmailNotification.getTitle())) {
					title = pasePlaceholder(bpmEmailNotification.getTitle(), data);
				}
				if (StringUtils.isNotBlank(bpmEmailNotification.getContent())) {
					content = pasePlaceholderHtml(bpmEmailNotification.getContent(), data);
				}
			}
			Map<String, Object> config = sysConfigurationService.getSysConfiguration("syscfg");
			final String SMTPAddress = config.get("SMTPAddress") + "";
			final String port = config.get("port") + "";
			final String email = config.get("email") + "";
			final String account = config.get("account") + "";
			final String password = config.get("password") + "";
			final String recipient_tmp = recipients;
			final String title_tmp = title;
			final String content_tmp = content;
			try {
				// As in submitEmailNotification, one background thread sends to the whole
				// recipient string, and failures are only logged, here with the recipients.
				Runnable r = new Runnable() {
					public void run() {
						try {
							String result = MailUtil.sendMail(SMTPAddress, port, email, account, password, recipient_tmp, title_tmp, content_tmp, true, false);
							JSONObject jsoResult = new JSONObject(result);
							if (!jsoResult.optBoolean("success", false)) {
								LOG.error("\u90ae\u4ef6\u53d1\u9001\u5931\u8d25\uff01" + result);
							}
						} catch (Exception e) {
							LOG.error("\u90ae\u4ef6\u53d1\u9001\u5931\u8d25\uff01recipients=" + recipient_tmp, e);
						}
					}
				};
				Thread t = new Thread(r);
				t.start();
			} catch (Exception e) {
				LOG.error("\u90ae\u4ef6\u53d1\u9001\u5931\u8d25\uff01", e);
			}
		}
	}

}
