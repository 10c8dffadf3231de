/*
 * Runs one data rule's condition against a fact map. execute sets state to the default, wraps
 * ruleProcess as the when part of a one-rule DRL whose then part sets state to true, compiles it
 * once per distinct text into a shared cache, and fires it in a fresh session.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DatRule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.kie.api.KieBase;
import org.kie.api.io.ResourceType;
import org.kie.api.runtime.KieSession;
import org.kie.internal.utils.KieHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据规则执行（Drools）：
 * DatRule.ruleProcess 为规则条件部分（when），如 DatRuleConditionService.ruleProcess 生成的 Map ( this['字段'] == '值' && ... )，
 * 以传入的数据Map作为事实执行，条件成立时 state 为 true，否则为传入的默认值
 */
public class DroolsEngineService {

	private static final Logger LOG = LoggerFactory.getLogger(DroolsEngineService.class);

	/** 以规则文本为键缓存已编译的规则库 */
	private static final Map<String, KieBase> KIE_BASES = new ConcurrentHashMap<String, KieBase>();

	/**
	 * 执行数据规则
	 *
	 * @param facts 规则事实数据（执行结果 state 也写入此Map）
	 * @param datRule 数据规则
	 * @param defaultState 条件不成立时的 state 值
	 * @return 事实数据Map，含 state
	 */
	public static Map<String, Object> execute(Map<String, Object> facts, DatRule datRule, boolean defaultState) {
		// state is written before any check, so even a rule with no condition returns the map
		// holding the default.
		facts.put("state", defaultState);
		String ruleProcess = datRule.getRuleProcess();
		if (StringUtils.isBlank(ruleProcess)) {
			LOG.warn("数据规则没有规则条件！ruleId=" + datRule.getRuleId());
			return facts;
		}
		// ruleProcess is spliced in verbatim as the when section, while the package, import,
		// global and rule name are fixed, so two DRL texts differ only by their condition.
		String drl = new StringBuilder("package com.taldelor.smartforms.rules;\n")
				.append("import java.util.Map;\n")
				.append("global java.util.Map result;\n")
				.append("rule \"datrule\"\n")
				.append("when\n")
				.append(ruleProcess).append("\n")
				.append("then\n")
				.append("    result.put(\"state\", Boolean.TRUE);\n")
				.append("end\n").toString();
		// Compiled rule bases are reused across calls and threads, keyed by the full DRL text, so
		// each distinct condition is compiled on first use and then stays cached.
		KieBase kieBase = KIE_BASES.get(drl);
		if (kieBase == null) {
			kieBase = new KieHelper().addContent(drl, ResourceType.DRL).build();
			KIE_BASES.put(drl, kieBase);
		}
		KieSession session = kieBase.newKieSession();
		try {
			// The fact map is both the global named result and the inserted fact, so the then part
			// writes state into the same map the condition read.
			session.setGlobal("result", facts);
			session.insert(facts);
			session.fireAllRules();
		} finally {
			// Disposing in finally frees the session even when firing the rules throws.
			session.dispose();
		}
		return facts;
	}
}
