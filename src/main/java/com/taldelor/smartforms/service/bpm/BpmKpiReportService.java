/*
 * Builds three BPM report datasets from SQL run through the inherited gdao. The first counts
 * instances per process, split by execution state. The second gives the elapsed time of each human
 * task node per instance. The third gives the average, longest and shortest elapsed time per node.
 * Both time reports look up the process meta by workflow id and keep only user-task activity
 * metas. They time each task in SQL from its earliest bpm_task_info row to its latest exchange
 * record, or to sysdate if it has none, and render the seconds as hours through convertToHourFmt.
 * Paged totals go back through the caller's AtomicLong.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmProcessMeta;
import com.taldelor.smartforms.service.BaseDataService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * KPI报表查询服务
 */
@Service
public class BpmKpiReportService extends BaseDataService {

	private static final Logger LOG = LoggerFactory.getLogger(BpmKpiReportService.class);

	/**
	 * Supplies the activity metas of a bpd id, which both time reports filter down to human task
	 * nodes.
	 */
	@Autowired
	private BpmActivityMetaService bpmActivityMetaService;

	/**
	 * 统计流程实例总数
	 * 
	 * @param page
	 * @param rows
	 * @param ttlCount
	 * @return
	 */
	public List<Map<String, Object>> statsInstanceQty(int page, int rows,
			AtomicLong ttlCount) {
		// Resetting the out-parameter first means the caller reads zero if a later query throws.
		ttlCount.set(0);

		StringBuffer sbufSql = new StringBuffer();
		sbufSql.append(
				"select pm.workflow_id, pm.workflow_name, pm.process_app_id, pm.bpd_id,");
		sbufSql.append(
				" pm.workflow_cata_id, pc.cata_name, pm.workflow_code, ii.qty, ");

		// Each count is a correlated subquery on the same bpd_id as the row. other_count takes
		// every state outside the three named ones, but rows whose state is null fall into none of
		// the four counts.
		sbufSql.append(
				"(select count(*) from bpm_instance_info tii where tii.bpd_id=pm.bpd_id and tii.INSTANCE_EXEC_STATE='Completed') as complete_count,");
		sbufSql.append(
				"(select count(*) from bpm_instance_info tii where tii.bpd_id=pm.bpd_id and tii.INSTANCE_EXEC_STATE='Active') as active_count,");
		sbufSql.append(
				"(select count(*) from bpm_instance_info tii where tii.bpd_id=pm.bpd_id and tii.INSTANCE_EXEC_STATE='Failed') as failed_count,");
		sbufSql.append(
				"(select count(*) from bpm_instance_info tii where tii.bpd_id=pm.bpd_id and tii.INSTANCE_EXEC_STATE not in ('Completed', 'Active', 'Failed')) as other_count ");

		// Both joins are inner joins, so a process with no instances, or with no matching category
		// row, does not appear.
		sbufSql.append(" from bpm_process_meta pm inner join ");
		sbufSql.append(
				" (select bpd_id, count(*) as qty from bpm_instance_info where (bpd_id is not null) group by bpd_id) ii ");
		sbufSql.append(" on  ii.bpd_id=pm.bpd_id ");
		sbufSql.append(
				" inner join bpm_process_cata pc on pm.workflow_cata_id=pc.cata_id ");
		sbufSql.append(" order by pm.create_time ");

		// gdao pages this query by page and rows; the empty list means the SQL has no bind
		// parameters.
		List<Map<String, Object>> list = this.gdao.executeJDBCSqlQuery(
				sbufSql.toString(), page, rows, new ArrayList<Object>());

		// The total wraps the unpaged select as a derived table, so it counts the same rows that
		// the pages are cut from.
		String countSql = new StringBuilder(" from (")
				.append(sbufSql.toString()).append(")").toString();
		long lcount = this.gdao.countSql(countSql, new ArrayList<Object>());
		ttlCount.set(lcount);

		return list;
	}

	/**
	 * 统计流程实例各环节处理时间消耗数据
	 * 
	 * @param workflowId
	 * @return
	 */
	public List<Map<String, Object>> statsActivityCostTime(int page, int rows,
			String workflowId, AtomicLong ttlCount) {
		// A blank workflow id or an unknown process returns an empty list, with ttlCount left at
		// 0.
		ttlCount.set(0);

		StringBuffer sbufSql = new StringBuffer();
		List<Map<String, Object>> statsDataList = new ArrayList<>();
		if (StringUtils.isNotBlank(workflowId)) {
			BpmProcessMeta procmeta = this.gdao.findById(BpmProcessMeta.class, workflowId);
			if (procmeta != null) {
				List<BpmActivityMeta> actyMetas = this.bpmActivityMetaService
						.getBpmActivityMetaList("", procmeta.getBpdId());
				// A node becomes a column only if activityType and type are both "activity" and
				// bpmTaskType is "UserTask".
				List<BpmActivityMeta> humanActyMetas = actyMetas.stream().filter(ameta -> {
					return "activity".equals(ameta.getActivityType())
							&& "UserTask".equals(ameta.getBpmTaskType())
							&& "activity".equals(ameta.getType());
				}).collect(Collectors.toList());

				sbufSql.append(
						"select task_id, task_name, task_create_time, submit_time, process_app_id, bpd_id, document_id, app_id, ");
				sbufSql.append(
						"instance_id, task_status, task_state, node_id, instance_state, instance_exec_state, doc_titile, creaotr_id, creator_name, ");
				sbufSql.append(" (case ");
				// Adds days*86400 + hours*3600 + minutes*60 + seconds of the interval, then takes
				// abs and truncates to whole seconds. For example, 1 day 2 h 3 m 4.5 s gives
				// 86400+7200+180+4.5 = 93784.5, which becomes 93784. A task with no submit time is
				// measured against sysdate, so its value grows until it is submitted.
				sbufSql.append(
						" when (submit_time is not null) then  trunc(abs(EXTRACT(day  FROM(submit_time -task_create_time))*86400 + EXTRACT(hour  FROM(submit_time -task_create_time))*3600 + EXTRACT(minute  FROM(submit_time -task_create_time))*60 + EXTRACT(second  FROM(submit_time -task_create_time)))) ");
				sbufSql.append(
						" when (submit_time is null) then  trunc(abs(EXTRACT(day  FROM(sysdate -task_create_time))*86400 + EXTRACT(hour  FROM(sysdate -task_create_time))*3600 + EXTRACT(minute  FROM(sysdate -task_create_time))*60 + EXTRACT(second  FROM(sysdate -task_create_time))))");
				sbufSql.append(" end) cost_time_sec \r\n");
				sbufSql.append(" from ( ");
				sbufSql.append(
						"select t1.task_id, t1.task_name, t1.create_time task_create_time, t1.process_app_id, t1.bpd_id,"
								+ " t1.document_id, doc.app_id,");
				sbufSql.append(
						"doc.creator creaotr_id, (select emp.nick_name from org_employee emp where emp.emp_num=doc.creator) creator_name,");
				sbufSql.append(
						"t1.instance_id, t1.task_status, t1.task_state, t1.node_id, t1.instance_state, t1.instance_exec_state,");
				// The alias doc_titile is read back in Java as DOC_TITILE, so the two spellings
				// must stay identical.
				sbufSql.append(
						"extractvalue(doc.document_data, '/root/docTitle') doc_titile,");
				// submit_time is the latest exchange record of the task; it is null if the task
				// has none.
				sbufSql.append(
						" (select max(rec.create_time) from bpm_instance_exchange_record rec where rec.task_id=t1.task_id) submit_time ");
				sbufSql.append("from bpm_task_info t1 inner join ");
				// Joining on task_id plus the minimum create_time keeps only the earliest row of
				// each task, so a task logged several times is timed from its first record. Rows
				// that tie on that time are all kept.
				sbufSql.append(
						"(select task_id, min(create_time) create_time from bpm_task_info ");
				sbufSql.append(" where bpd_id=? ");
				sbufSql.append(" group by task_id) t2 ");
				sbufSql.append(
						" on t1.task_id=t2.task_id and t1.create_time=t2.create_time ");
				sbufSql.append(" left join dat_document doc ");
				sbufSql.append(" on t1.document_id=doc.document_id) ");

				// Paging counts distinct instances, not rows. Instance ids are sorted numerically
				// and numbered by rownum, and the window (rowstart, rowend] is kept, so a page
				// holds up to rows instances with all of their tasks.
				sbufSql.append(" where instance_id in (");
				sbufSql.append("select instance_id from (");
				sbufSql.append(
						"select instance_id, rownum row_num from (");
				sbufSql.append(
						"select distinct instance_id from bpm_task_info where bpd_id=? order by to_number(instance_id)))");
				sbufSql.append(" where row_num>? and row_num<=?) ");

				sbufSql.append(" order by to_number(instance_id), task_create_time ");

				// Bind order follows the placeholders: the bpd id in t2, the bpd id in the
				// distinct-instance subquery, then the lower and upper row_num bounds.
				List<Object> paramsList = new ArrayList<>();
				paramsList.add(procmeta.getBpdId());
				paramsList.add(procmeta.getBpdId());
				// A page below 1 becomes 1, and rows of 0 or less defaults to 50. For example,
				// page 3 with rows 20 gives rowstart 40 and rowend 60, which selects rownums 41 to
				// 60.
				page = page < 1 ? 1 : page;
				rows = rows <= 0 ? 50 : rows;
				page = page - 1;
				int rowstart = 0;
				if (page == 0) {
					rowstart = 0;
				} else {
					rowstart = rows * page;
				}
				int rowend = rowstart + rows;
				paramsList.add(rowstart);
				paramsList.add(rowend);

				List<Map<String, Object>> queryList = this.gdao
						.executeJDBCSqlQuery(sbufSql.toString(), paramsList);

				// The total is the number of distinct instances of the bpd. This is the same set
				// that the page window numbers, so it matches the per-instance paging.
				String countHql = "select count(distinct instanceId) from BpmTaskInfo where bpdId=?";
				Query qcount = this.gdao.getSession().createQuery(countHql);
				qcount.setParameter(0, procmeta.getBpdId());
				long lcount = (long) qcount.uniqueResult();
				ttlCount.set(lcount);

				// 实例ID去重

				queryList.stream()
						.collect(() -> new ArrayList<String>(),
								(list, map) -> {
									// Rows without an instance id are skipped. distinct() keeps
									// the first occurrence, so the output rows follow the numeric
									// instance order of the SQL.
									if (map.get("INSTANCE_ID") != null) {
										list.add(map.get("INSTANCE_ID")
												.toString());
									}
								}, (list1, list2) -> list1.addAll(list2))
						.stream()
						.distinct()
						.forEach(
								instanceId -> {
									// Builds one output map per instance, keyed by field names and
									// by normalized node ids.
									Map<String, Object> rowmap = new HashMap<>();
									rowmap.put("instanceId", instanceId);

									// 填充基本属性
									Optional<Map<String, Object>> optrow = queryList
											.stream()
											.filter(item -> instanceId
													.equals((String) item
															.get("INSTANCE_ID")))
											.findFirst();
									// Document id, app id, title and creator come from the first
									// row of the instance, which is its earliest task because the
									// SQL orders by task_create_time.
									if (optrow.isPresent()) {
										Map<String, Object> row = optrow.get();

										// docid
										String docId = (row
												.get("DOCUMENT_ID") == null ? ""
												: row.get("DOCUMENT_ID")
														.toString());
										rowmap.put("documentId", docId);

										// appId
										String appId = (row.get("APP_ID") == null ? ""
												: row.get("APP_ID").toString());
										rowmap.put("appId", appId);

										// 标题
										String docTitle = (String) row
												.get("DOC_TITILE");
										// A blank title is replaced by a placeholder followed by
										// the doc id in parentheses, e.g. docId D1 gives
										// "-无标题-(D1)".
										if (StringUtils.isBlank(docTitle)) {
											docTitle = new StringBuilder(
													"-无标题-").append("(")
													.append(docId).append(")")
													.toString();
										}
										rowmap.put("docTitle", docTitle);

										// 起草人
										String creatorName = (String) row
												.get("CREATOR_NAME");
										rowmap.put(
												"creatorName",
												StringUtils
														.isBlank(creatorName) ? ""
														: creatorName);
									}

									// 环节名称与耗时
									humanActyMetas
											.forEach(meta -> {
												// Every human node is pre-filled with "未统计", so
												// nodes the instance never reached still show as
												// columns. Colons and hyphens are stripped here the
												// same way as for NODE_ID below, so the keys line
												// up.
												String actyBpdId = meta
														.getActivityBpdId();
												actyBpdId = actyBpdId.replace(
														":", "").replace("-",
														"");
												rowmap.put(actyBpdId, "未统计");
											});
									// Collects the distinct node ids that this instance has task
									// rows for.
									List<String> actyBpdIdList = queryList
											.stream()
											.filter(tmap -> {
												return instanceId
														.equals(tmap
																.get("INSTANCE_ID")
																.toString());
											})
											.collect(
													() -> new ArrayList<String>(),
													(list, map) -> {
														if (map.get("NODE_ID") != null) {
															list.add(map.get(
																	"NODE_ID")
																	.toString());
														}
													},
													(list1, list2) -> list1
															.addAll(list2))
											.stream().distinct()
											.collect(Collectors.toList());

									// Sums the seconds of every task row for this instance and
									// node. For example, a node visited twice for 1800 s and 5400
									// s totals 7200 s, shown as "2.00". A node id that is not a
									// human node still gets its own key here.
									for (String actyBpdId : actyBpdIdList) {
										List<Map<String, Object>> sumCostTimeList = queryList
												.stream()
												.filter(tmap -> {
													return instanceId
															.equals((String) tmap
																	.get("INSTANCE_ID"))
															&& actyBpdId
																	.equals((String) tmap
																			.get("NODE_ID"));
												}).collect(Collectors.toList());

										double sumCostTime = 0;
										for (Map<String, Object> rec : sumCostTimeList) {
											String costTime = (rec
													.get("COST_TIME_SEC") == null ? ""
													: rec.get("COST_TIME_SEC")
															.toString());
											// A cost that Long.parseLong cannot read is logged and
											// counted as 0, so the sum still completes.
											long lcostTime = 0;
											try {
												lcostTime = Long
														.parseLong(costTime);
											} catch (NumberFormatException e) {
												LOG.error(
														new StringBuilder(
																"环节耗时时间转换整数失败！costTime=")
																.append(costTime)
																.toString(), e);
												lcostTime = 0;
											}

											sumCostTime += lcostTime;
										}

										String costTimeFmt = convertToHourFmt(
												sumCostTime, 2);
										String abpdId = actyBpdId.replace(":",
												"").replace("-", "");
										// The hour text replaces the "未统计" default. The raw
										// seconds are stored as a double under the key plus
										// "_ttlcostime".
										rowmap.put(abpdId, costTimeFmt);
										rowmap.put(new StringBuilder(abpdId)
												.append("_ttlcostime")
												.toString(), sumCostTime);
									}
									// The forEach runs on a sequential stream, so adding to the
									// shared list keeps the order in which instances were found.
									statsDataList.add(rowmap);
								});

			}

		}

		return statsDataList;
	}

	/**
	 * 根据流程ID统计环节平均处理时间
	 * 
	 * @param workflowId
	 * @return
	 */
	public List<Map<String, Object>> statsActivityAvgCostTime(String workflowId) {
		// An unknown workflow id gives an empty list; the three statistics queries run only when
		// the process exists.
		List<Map<String, Object>> statsDataList = new ArrayList<>();
		BpmProcessMeta procmeta = this.gdao.findById(BpmProcessMeta.class, workflowId);
		if (procmeta != null) {
			List<BpmActivityMeta> actyMetas = this.bpmActivityMetaService
					.getBpmActivityMetaList("", procmeta.getBpdId());
			List<BpmActivityMeta> humanActyMetas = actyMetas.stream().filter(ameta -> {
				return "activity".equals(ameta.getActivityType())
						&& "UserTask".equals(ameta.getBpmTaskType())
						&& "activity".equals(ameta.getType());
			}).collect(Collectors.toList());
			// The baseview CTE times each task the same way as the paged report, but across all
			// instances of the bpd. It holds one placeholder for the bpd id. It is put in front of
			// each of the three queries below, so each query derives it again.
			final String BASE_SQL_QUERY = "\r\n with baseview as ("
					+ "select document_id, instance_id, node_id,"
					+ "(case "
					+ " when (submit_time is not null) then  trunc(abs(EXTRACT(day  FROM(submit_time -task_create_time))*86400 + EXTRACT(hour  FROM(submit_time -task_create_time))*3600 + EXTRACT(minute  FROM(submit_time -task_create_time))*60 + EXTRACT(second  FROM(submit_time -task_create_time)))) "
					+ " when (submit_time is null) then  trunc(abs(EXTRACT(day  FROM(sysdate -task_create_time))*86400 + EXTRACT(hour  FROM(sysdate -task_create_time))*3600 + EXTRACT(minute  FROM(sysdate -task_create_time))*60 + EXTRACT(second  FROM(sysdate -task_create_time)))) end) cost_time_sec "
					+ " from ("
					+ "  select t1.create_time task_create_time, t1.document_id, t1.instance_id, t1.node_id,"
					+ " (select max(rec.create_time) from bpm_instance_exchange_record rec where"
					+ " rec.task_id=t1.task_id) submit_time from bpm_task_info t1 inner join "
					+ "(select task_id, min(create_time) create_time from bpm_task_info where bpd_id=? group by task_id) t2 on"
					+ " t1.task_id=t2.task_id and t1.create_time=t2.create_time "
					+ "left join dat_document doc on t1.document_id=doc.document_id)) \r\n";

			// Creates one result map per human node, set to "未统计" and empty doc info, so a node
			// with no task data still appears in the output.
			for (BpmActivityMeta ameta : humanActyMetas) {
				Map<String, Object> actyMetaTime = new HashMap<>();
				actyMetaTime.put("actyBpdId", ameta.getActivityBpdId());

				// 若存在父级环节，环节名前拼接括号括起的父级环节名
				if (StringUtils.isNotBlank(ameta.getParentActivityBpdId())
						&& !"0".equals(ameta.getParentActivityBpdId())) {
					Optional<String> optSubmetaName = actyMetas
							.stream()
							.filter(submeta -> {
								return ameta.getParentActivityBpdId().equals(
										submeta.getActivityBpdId());
							}).map(x -> x.getActivityName()).findFirst();
					if (optSubmetaName.isPresent()) {
						String newname = new StringBuilder("(")
								.append(optSubmetaName.get()).append(")")
								.append(ameta.getActivityName()).toString();
						ameta.setActivityName(newname);
					}
				}

				actyMetaTime.put("actyBpdName", ameta.getActivityName());
				actyMetaTime.put("maxcostime", "未统计");
				actyMetaTime.put("mincostime", "未统计");
				actyMetaTime.put("avgcostime", "未统计");
				actyMetaTime.put("maxcostime_docIds", "");
				actyMetaTime.put("mincostime_docIds", "");

				statsDataList.add(actyMetaTime);
			}

			StringBuffer sbufSql = new StringBuffer();
			List<Object> paramsList = new ArrayList<>();
			// All three queries have exactly one placeholder, so this single-element list is
			// reused for each of them.
			paramsList.add(procmeta.getBpdId());

			// 统计平均用时
			sbufSql.append(BASE_SQL_QUERY);
			// The average per node is truncated to whole seconds in SQL.
			sbufSql.append("select node_id, trunc(avg(cost_time_sec)) avgcostime from baseview group by node_id");

			List<Map<String, Object>> avgtimeList = this.gdao
					.executeJDBCSqlQuery(sbufSql.toString(), paramsList);
			// Rows are matched to result maps by the raw NODE_ID against activityBpdId, with no
			// stripping of characters. Averages for nodes that are not human nodes are dropped.
			for (Map<String, Object> avgtime : avgtimeList) {
				Optional<Map<String, Object>> optActyTimer = statsDataList
						.stream()
						.filter(data -> {
							return data.get("actyBpdId").equals(
									(String) avgtime.get("NODE_ID"));
						}).findFirst();

				if (optActyTimer.isPresent()) {
					Object avgobj = avgtime.get("AVGCOSTIME");
					if (avgobj != null) {
						long avgcostime = 0;
						try {
							// Going through BigDecimal accepts a decimal string, and longValue
							// drops any fraction.
							avgcostime = new BigDecimal(avgobj.toString()).longValue();
						} catch (NumberFormatException ex) {
							LOG.error(
									new StringBuilder("环节平均用时数字格式转换失败！avgCostTime=")
											.append(avgcostime).toString(), ex);
							avgcostime = 0;
						}

						optActyTimer.get().put("avgcostime",
								convertToHourFmt(avgcostime, 2));
					}
				}
			}

			// 统计最大用时
			sbufSql = new StringBuffer();
			sbufSql.append(BASE_SQL_QUERY);
			// Joining baseview to the per-node maximum returns every task that ties for the
			// maximum, each with its document and instance.
			sbufSql.append("select t1.document_id, t1.instance_id, t1.node_id, t1.cost_time_sec, ");
			// The title is read from the docTitle element at /root of the document XML through
			// Oracle extractvalue.
			sbufSql.append("(select extractvalue(doc.document_data, '/root/docTitle') from dat_document doc where doc.document_id=t1.document_id) doc_title ");
			sbufSql.append(" from baseview t1,");
			sbufSql.append("(select node_id, max(cost_time_sec) maxcostime from baseview group by node_id) t2 ");
			sbufSql.append(" where t1.cost_time_sec=t2.maxcostime and t1.node_id=t2.node_id ");

			List<Map<String, Object>> maxtimeList = this.gdao
					.executeJDBCSqlQuery(sbufSql.toString(), paramsList);

			// 统计最小用时
			sbufSql = new StringBuffer();
			sbufSql.append(BASE_SQL_QUERY);
			sbufSql.append("select t1.document_id, t1.instance_id, t1.node_id, t1.cost_time_sec, ");
			sbufSql.append("(select extractvalue(doc.document_data, '/root/docTitle') from dat_document doc where doc.document_id=t1.document_id) doc_title ");
			sbufSql.append(" from baseview t1,");
			// Mirrors the maximum query, using min, so every task that ties for the shortest time
			// is returned.
			sbufSql.append("(select node_id, min(cost_time_sec) mincostime from baseview group by node_id) t2 ");
			sbufSql.append(" where t1.cost_time_sec=t2.mincostime and t1.node_id=t2.node_id ");

			List<Map<String, Object>> mintimeList = this.gdao
					.executeJDBCSqlQuery(sbufSql.toString(), paramsList);

			// Fills the maximum and minimum for each human node. A node with no rows in either
			// list keeps its defaults.
			for (BpmActivityMeta ameta : humanActyMetas) {
				Optional<Map<String, Object>> optActyTimer = statsDataList
						.stream()
						.filter(data -> {
							return ameta.getActivityBpdId().equals(
									data.get("actyBpdId"));
						}).findFirst();
				if (optActyTimer.isPresent()) {
					Map<String, Object> actyTimer = optActyTimer.get();

					// 填充最大用时与单据ID
					List<Map<String, Object>> tmpMaxList = maxtimeList
							.stream()
							.filter(row -> {
								return ameta.getActivityBpdId().equals(
										row.get("NODE_ID"));
							}).collect(Collectors.toList());
					// Only the first row among ties is used. Which row comes first depends on the
					// database, because the query has no order by.
					if (!tmpMaxList.isEmpty()) {
						Object maxobj = tmpMaxList.get(0).get("COST_TIME_SEC");
						if (maxobj != null) {
							long maxcostime = 0;
							try {
								maxcostime = Long.parseLong(maxobj.toString());
							} catch (NumberFormatException ex) {
								LOG.error(
										new StringBuilder(
												"环节最大用时数字格式转换失败！maxCostTime=")
												.append(maxcostime).toString(),
										ex);
								maxcostime = 0;
							}
							actyTimer.put("maxcostime",
									convertToHourFmt(maxcostime, 2));
						}

						// The doc info is stored as a JSON string with appId, docId and docTitle.
						// It is set only when the document row exists, and the title falls back to
						// the same placeholder as before.
						String docId = (String) tmpMaxList.get(0).get("DOCUMENT_ID");
						if (StringUtils.isNotBlank(docId)) {
							DatDocument datdoc = this.gdao.findById(DatDocument.class, docId);
							if (datdoc != null) {
								JSONObject jsoInfo = new JSONObject();
								jsoInfo.put("appId", datdoc.getDatApplication().getAppId());
								jsoInfo.put("docId", docId);

								String docTitle = (String) tmpMaxList
										.get(0).get("DOC_TITLE");
								jsoInfo.put("docTitle", StringUtils
										.isBlank(docTitle) ? new StringBuilder(
										"-无标题-").append("(").append(docId)
										.append(")").toString() : docTitle);
								actyTimer.put("maxcostime_docIds",
										jsoInfo.toString());
							}
						}
					}

					// 填充最小用时与单据ID
					List<Map<String, Object>> tmpMinList = mintimeList
							.stream()
							.filter(row -> {
								return ameta.getActivityBpdId().equals(
										row.get("NODE_ID"));
							}).collect(Collectors.toList());
					// Same handling as for the maximum: the first tied row gives the time and the
					// document JSON.
					if (!tmpMinList.isEmpty()) {
						Object minobj = tmpMinList.get(0).get("COST_TIME_SEC");
						if (minobj != null) {
							long mincostime = 0;
							try {
								mincostime = Long.parseLong(minobj.toString());
							} catch (NumberFormatException ex) {
								LOG.error(
										new StringBuilder(
												"环节最小用时数字格式转换失败！minCostTime=")
												.append(mincostime).toString(),
										ex);
								mincostime = 0;
							}
							actyTimer.put("mincostime",
									convertToHourFmt(mincostime, 2));
						}

						String docId = (String) tmpMinList.get(0).get("DOCUMENT_ID");
						if (StringUtils.isNotBlank(docId)) {
							DatDocument datdoc = this.gdao.findById(DatDocument.class, docId);
							if (datdoc != null) {
								JSONObject jsoInfo = new JSONObject();
								jsoInfo.put("appId", datdoc.getDatApplication().getAppId());
								jsoInfo.put("docId", docId);

								String docTitle = (String) tmpMinList
										.get(0).get("DOC_TITLE");
								jsoInfo.put("docTitle", StringUtils
										.isBlank(docTitle) ? new StringBuilder(
										"-无标题-").append("(").append(docId)
										.append(")").toString() : docTitle);
								actyTimer.put("mincostime_docIds",
										jsoInfo.toString());
							}
						}
					}
				}
			}
		}
		// Each entry carries actyBpdId, actyBpdName, the three times as text, and two doc-info
		// strings that stay empty when no document was found.
		return statsDataList;
	}

	/**
	 * 将耗时秒转换为小时格式
	 * 
	 * @param timesec
	 * @param decimals
	 *            小数点后保留小数位数
	 * @return
	 */
	private String convertToHourFmt(double timesec, int decimals) {
		String timeFmt = "";
		// Anything under 60 seconds returns the "小于1分钟" text whatever decimals is set to.
		if (timesec < 60) {
			timeFmt = "小于1分钟";
		} else {
			// Seconds are divided by 3600 into fractional hours; callers that pass a long have it
			// widened to double.
			double hour = timesec / 60 / 60;
			// Builds the DecimalFormat pattern: decimals 2 gives "0.00", and 0 or a negative value
			// gives "0".
			String decfmt = "0";
			if (decimals > 0) {
				decfmt = new StringBuilder(decfmt).append(".").toString();
				for (int i = 1; i <= decimals; i++) {
					decfmt = new StringBuilder(decfmt).append("0").toString();
				}
			}

			DecimalFormat df = new DecimalFormat(decfmt);// 格式化
			// DOWN truncates rather than rounds. For example, 5399 s is 1.4997 h, shown as "1.49",
			// and 60 s is 0.0166 h, shown as "0.01".
			df.setRoundingMode(RoundingMode.DOWN);
			timeFmt = df.format(hour);
		}
		return timeFmt;
	}
}
