/*
 * Exercises data rules two ways: through the web endpoints (save with conditions, add a condition,
 * delete) and directly through the Drools engine on a rule loaded from the service. Both tests
 * build their rule with saveRule. That helper stores the rule from a fixed JSON list of conditions
 * and finds the new id by name. The engine test feeds hand-made fact maps and reads the state
 * entry of the returned map to see whether all conditions held.
 */
package com.taldelor.smartforms.rules;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.jayway.jsonpath.JsonPath;
import com.taldelor.smartforms.SpringWebTestBase;
import com.taldelor.smartforms.entity.DatRule;
import com.taldelor.smartforms.service.DatRuleService;
import com.taldelor.smartforms.service.DroolsEngineService;

/** 数据规则及其条件; 规则由 DroolsEngineService 执行 */
public class DatRuleTest extends SpringWebTestBase {

	/**
	 * Two conditions joined by &&, ordered by sortNum: deptNum equals the string D1, and amount is
	 * greater than the int 100. The rule holds only when both hold.
	 */
	private static final String CONDITIONS = "{\"rows\":[{\"leftName\":\"部门\",\"leftValue\":\"deptNum\",\"valueOperator\":\"==\",\"rightValue\":\"D1\","
			+ "\"rightValueType\":\"String\",\"conditionOperator\":\"&&\",\"sortNum\":1},{\"leftName\":\"金额\",\"leftValue\":\"amount\","
			+ "\"valueOperator\":\">\",\"rightValue\":\"100\",\"rightValueType\":\"int\",\"conditionOperator\":\"&&\",\"sortNum\":2}]}";

	/**
	 * Saves an active rule that returns a boolean and is valid from 2024 through 2099, then lists
	 * rules filtered by name and takes the first row's id. Names must therefore be unique among
	 * saved rules.
	 */
	private String saveRule(MockHttpSession session, String name) throws Exception {
		mvc.perform(post("/console/datRule/saveOrUpdate.action").session(session).param("ruleName", name).param("ruleType", "std")
				.param("isActivate", "on").param("effectTime", "2024-01-01").param("invalidTime", "2099-12-31").param("retrunType", "boolean")
				.param("data", CONDITIONS)).andExpect(jsonPath("$.state").value(true));
		String list = mvc.perform(post("/console/datRule/findByPage.action").session(session).param("page", "1").param("rows", "10")
				.param("ruleName", name)).andReturn().getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8);
		return JsonPath.read(list, "$.rows[0].ruleId");
	}

	@Test
	public void ruleWithConditionsIsListedEditedAndDeleted() throws Exception {
		MockHttpSession session = signIn();
		String ruleId = saveRule(session, "金额规则");
		// The two conditions from the data JSON are stored with the rule, so the count is 2.
		// Adding one through the condition endpoint makes it 3.
		mvc.perform(post("/console/datRule/getRuleConditions.action").session(session).param("ruleId", ruleId))
				.andExpect(jsonPath("$.total").value(2));
		mvc.perform(post("/console/datRule/condition/saveOrUpdate.action").session(session).param("ruleId", ruleId)
				.param("leftValue", "type").param("valueOperator", "==").param("rightValue", "A").param("sortNum", "3"))
				.andExpect(jsonPath("$.state").value(true));
		mvc.perform(post("/console/datRule/getRuleConditions.action").session(session).param("ruleId", ruleId))
				.andExpect(jsonPath("$.total").value(3));
		// Deletion takes ids as a ruleIds[] array. The name-filtered list that follows must report
		// zero in total.
		mvc.perform(post("/console/datRule/deletDatRule.action").session(session).param("ruleIds[]", ruleId))
				.andExpect(jsonPath("$.state").value(true));
		mvc.perform(post("/console/datRule/findByPage.action").session(session).param("page", "1").param("rows", "10").param("ruleName", "金额规则"))
				.andExpect(jsonPath("$.total").value(0));
	}

	@Test
	public void droolsHoldsTheConditionsOnlyWhenAllMatch() throws Exception {
		// The rule is loaded from the service, so the engine evaluates the conditions as they were
		// stored, not the JSON sent in.
		DatRule rule = wac.getBean(DatRuleService.class).getDatRuleById(saveRule(signIn(), "部门金额规则"));
		// Worked cases: D1 with 150 meets both conditions and gives true. D1 with 50 fails amount
		// > 100, and D2 with 150 fails the department, so both give false.
		assertEquals(true, DroolsEngineService.execute(facts("D1", 150), rule, false).get("state"));
		assertEquals(false, DroolsEngineService.execute(facts("D1", 50), rule, false).get("state"));
		assertEquals(false, DroolsEngineService.execute(facts("D2", 150), rule, false).get("state"));
		// 单据数据里的值是文本
		assertEquals(true, DroolsEngineService.execute(facts("D1", "150"), rule, false).get("state"));
	}

	/**
	 * The keys match the leftValue names in the conditions. amount is typed Object so callers can
	 * pass either an Integer or a String.
	 */
	private static Map<String, Object> facts(String dept, Object amount) {
		Map<String, Object> facts = new HashMap<String, Object>();
		facts.put("deptNum", dept);
		facts.put("amount", amount);
		return facts;
	}
}
