/*
 * Reads and writes the BPM global configuration rows through the inherited gdao.
 * getActConfigByCfgType picks the first row with configStatus "on" for a config type and fills in
 * the admin's email from the employee service. getFirstActConfig and getWebContext build on that
 * lookup. save either merges into an existing row or inserts a new one under a generated id.
 * combineFormWebctxPath joins the forms host and web context into one path.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.OrgEmployeeService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class BpmGlobalConfigService extends BaseDataService {

	private static final Logger LOG = LoggerFactory.getLogger(BpmGlobalConfigService.class);

	@Autowired
	private OrgEmployeeService orgEmployeeService;

	/**
	 * Returns null when no row has this id; the miss is only logged as a warning.
	 */
	public BpmGlobalConfig load(String cfgId) {
		BpmGlobalConfig gcfg = gdao.findById(BpmGlobalConfig.class, cfgId);
		if (gcfg == null) {
			LOG.warn("找不到BPM全局配置，ID：" + cfgId);
		}
		return gcfg;
	}

	public BpmGlobalConfig getFirstActConfig() {

		return getActConfigByCfgType("");
	}

	/**
	 * A blank configType matches only rows whose configType is empty or null, not every row. When
	 * nothing matches, the method returns a new empty BpmGlobalConfig rather than null, so callers
	 * always get an object.
	 */
	public BpmGlobalConfig getActConfigByCfgType(String configType) {
		String hql = "from BpmGlobalConfig where configStatus=? ";
		List<BpmGlobalConfig> gcfgList = new ArrayList<>();
		if (StringUtils.isBlank(configType)) {
			hql += " and (configType='' or configType is null) ";
			gcfgList = gdao.queryHQL(hql, "on");
		} else {
			hql += " and configType=? ";
			gcfgList = gdao.queryHQL(hql, "on", configType);
		}
		BpmGlobalConfig gcfg = new BpmGlobalConfig();
		if (CollectionUtils.isEmpty(gcfgList)) {
			LOG.warn("没有找到激活状态的BPM全局配置！");
		} else {
			// Only the first active row is used when several match, and the query itself sets no
			// order.
			gcfg = gcfgList.get(0);
			String bpmAdminName = gcfg.getBpmAdminName();
			if (StringUtils.isNotBlank(bpmAdminName)) {
				// The admin email is not a stored value; it is looked up by the admin's name on
				// each call and set on the returned entity.
				OrgEmployee orgemp = orgEmployeeService.getEmpByName(bpmAdminName);
				gcfg.setBpmAdminEmail(orgemp.getEmail());
			}
		}
		return gcfg;
	}

	@Deprecated
	public String getWebContext() {
		String url = "";
		BpmGlobalConfig config = getFirstActConfig();
		if (config != null) {
			String host = config.getBpmformsHost();

			String context = config.getBpmformsWebContext();
			if (StringUtils.isNotBlank(host)) {
				host = host.trim();
				if (host.endsWith("/")) {
					host = host.substring(0, host.length() - 1);
				}
				url += host;
				if (StringUtils.isNotBlank(context)) {
					context = context.trim();
					if (context.endsWith("/")) {
						context = context.substring(0, context.length() - 1);
					}
					if (!context.startsWith("/")) {
						context = "/" + context;
					}
					url += context;
				}
			}
		}
		return url;
	}

	public BpmGlobalConfig save(BpmGlobalConfig bpmCfg) {
		BpmGlobalConfig retcfg = new BpmGlobalConfig();
		// The generated id is used only on the two insert paths; an update keeps the stored id.
		String cfgId = "bpm_gcfg:" + UUID.randomUUID().toString();
		if (StringUtils.isNotBlank(bpmCfg.getConfigId())) {
			BpmGlobalConfig dbcfg = gdao.findById(BpmGlobalConfig.class, bpmCfg.getConfigId());
			if (dbcfg != null) {
				// Every property except createTime is copied, including nulls, so any field left
				// empty in bpmCfg overwrites the stored value.
				BeanUtils.copyProperties(bpmCfg, dbcfg, new String[] { "createTime" });
				dbcfg.setUpdateTime(new Timestamp(new Date().getTime()));
				gdao.update(dbcfg);
				retcfg = dbcfg;
			} else {
				// The supplied id matched no row, so the config is inserted under a fresh
				// generated id, not under the caller's id.
				bpmCfg.setConfigId(cfgId);
				Timestamp tsnow = new Timestamp(new Date().getTime());
				bpmCfg.setCreateTime(tsnow);
				bpmCfg.setUpdateTime(tsnow);
				gdao.save(bpmCfg);
				retcfg = bpmCfg;
			}
		} else {
			bpmCfg.setConfigId(cfgId);
			Timestamp tsnow = new Timestamp(new Date().getTime());
			bpmCfg.setCreateTime(tsnow);
			bpmCfg.setUpdateTime(tsnow);
			gdao.save(bpmCfg);
			retcfg = bpmCfg;
		}
		return retcfg;
	}

	/**
	 * 解析bpmcfg表单服务地址
	 */
	public String combineFormWebctxPath(BpmGlobalConfig bpmcfg) {
		// The result always ends with "/", unless bpmcfg is null, which returns "". Unlike
		// getWebContext, the host is not trimmed. Example: host "srv" with context "/app" gives
		// "srv/app/". A blank host with context "app" gives "/app/".
		String formWebctx = "";
		if (bpmcfg != null) {
			formWebctx = StringUtils.isBlank(bpmcfg.getBpmformsHost()) ? "" : bpmcfg.getBpmformsHost();
			String webctx = StringUtils.trimToEmpty(bpmcfg.getBpmformsWebContext());
			formWebctx = formWebctx.endsWith("/") ? formWebctx : formWebctx + "/";
			if (StringUtils.isNotBlank(webctx)) {
				if (webctx.startsWith("/")) {
					formWebctx += webctx.substring(1);
				} else {
					formWebctx += webctx;
				}
				formWebctx = formWebctx.endsWith("/") ? formWebctx : formWebctx + "/";
			}
		}
		return formWebctx;
	}
}
