package com.taldelor.smartforms.controller.bpm;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.nio.charset.StandardCharsets;

import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.jayway.jsonpath.JsonPath;

/**
 * The BPM stand-in's process (请假审批) set up once for all tests of the shared database: category, process metadata LEAVE,
 * default snapshot with its activities synced from the stand-in, as a designer does on 流程配置.
 */
final class LeaveProcess {

	static final String APP = "2066.sf-demo-app", BPD = "25.sf-demo-leave", CODE = "LEAVE";
	private static String snapshotId;

	private LeaveProcess() {
	}

	private static ResultActions post_(MockMvc mvc, MockHttpSession session, String url, String... params) throws Exception {
		MockHttpServletRequestBuilder req = post(url).session(session);
		for (int i = 0; i < params.length; i += 2) {
			req.param(params[i], params[i + 1]);
		}
		return mvc.perform(req);
	}

	private static String json(MockMvc mvc, MockHttpSession session, String url, String... params) throws Exception {
		return post_(mvc, session, url, params).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
	}

	/** the default snapshot's id, made (with the category and the process) the first time; the BPM config must point at a stand-in */
	static synchronized String snapshot(MockMvc mvc, MockHttpSession session) throws Exception {
		// The category, process and snapshot are created only on the first call in the JVM. Later
		// calls return the cached id, and synchronized stops a second creation.
		if (snapshotId == null) {
			post_(mvc, session, "/console/bpm/processcata/createOrUpdate.xsp", "cataName", "人事流程", "parentCataId", "0").andExpect(jsonPath("$.state").value(true));
			// The filter yields a JSON array, so brackets and quotes are stripped to leave the id.
			// Two categories of that name would run their ids together.
			String cataId = JsonPath.read(json(mvc, session, "/console/bpm/processcata/getBpmProcessCatas.xsp"), "$.data[?(@.name == '人事流程')].id").toString().replaceAll("[\\[\\]\"]", "");
			post_(mvc, session, "/console/bpm/processmeta/createOrUpdate.xsp", "workflowName", "请假审批", "workflowCode", CODE, "workflowCataId", cataId,
					"processAppId", APP, "bpdId", BPD).andExpect(jsonPath("$.state").value(true));
			post_(mvc, session, "/console/bpm/processSnapshot/createOrUpdate.xsp", "snapshotName", "请假审批缺省快照", "bpdName", "请假审批", "processAppId", APP, "bpdId", BPD)
					.andExpect(jsonPath("$.state").value(true));
			// The first row is taken as this workflow's snapshot.
			snapshotId = JsonPath.read(json(mvc, session, "/console/bpm/processSnapshot/findByPage.xsp", "page", "1", "rows", "10", "workflowCode", CODE), "$.rows[0].SNAPSHOT_ID");
			// The activity metas synced here are what the gateway lookup and the task activities
			// read.
			post_(mvc, session, "/console/bpm/processSnapshot/sysncActivityMeta.xsp", "snapshotIds[]", snapshotId).andExpect(jsonPath("$.state").value(true));
		}
		return snapshotId;
	}
}
