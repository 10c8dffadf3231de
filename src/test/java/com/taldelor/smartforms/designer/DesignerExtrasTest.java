/*
 * Covers three designer features beyond plain forms. A prototype's content becomes a new form's
 * JSP, with plain inputs written as sot controls; an agent page is written as a JSP, rendered by
 * id and exported as a zip entry; and a field moved into a business panel is then listed with that
 * panel. Ids are found by filtering the JSON lists the controllers return, with pages large enough
 * to hold the new row.
 */
package com.taldelor.smartforms.designer;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.junit.Assert.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.List;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.jayway.jsonpath.JsonPath;

public class DesignerExtrasTest extends DesignerTestBase {

	@Test
	public void formIsCreatedFromAPrototype() throws Exception {
		MockHttpSession s = signIn();
		String appId = createApp(s, "TAPP6");
		mvc.perform(post("/console/form/prototype/saveOrUpdate.action").session(s).param("code", "TP1").param("title", "proto")
				.param("content", "<p>Name <input type=\"text\" name=\"pname\" id=\"pname\"/></p>")).andExpect(jsonPath("$.state").value(true));
		String list = mvc.perform(post("/console/form/prototype/findByPage.action").session(s).param("page", "1").param("rows", "100"))
				.andReturn().getResponse().getContentAsString();
		// The filter returns a list, and the first prototypeId is used, so TP1 is taken to be the
		// only prototype with that code.
		String protoId = JsonPath.<List<String>>read(list, "$.rows[?(@.code == 'TP1')].prototypeId").get(0);
		mvc.perform(post("/console/detform/template/prototype/create.action").session(s).param("appId", appId).param("prototypeId", protoId)
				.param("name", "FROMPROTO").param("title", "t")).andExpect(jsonPath("$.success").value(true));
		// The generated JSP must show the prototype's text input written as a sot:textfield with
		// single-quoted id and name.
		assertThat(template("TAPP6/FROMPROTO.jsp"), containsString("<sot:textfield id='pname' name='pname'"));
		// Prototype ids go as an array parameter; deletion must answer state true.
		mvc.perform(post("/console/form/prototype/delete.action").session(s).param("prototypeId[]", protoId)).andExpect(jsonPath("$.state").value(true));
	}

	@Test
	public void agentPageIsWrittenOpenedAndExported() throws Exception {
		MockHttpSession s = signIn();
		mvc.perform(post("/console/detFormAgent/createOrUpdate.action").session(s).param("name", "tagent1").param("content", "<p>agent page</p>"))
				.andExpect(jsonPath("$.success").value(true));
		String list = mvc.perform(post("/console/detFormAgent/shows.action").session(s).param("page", "1").param("rows", "100"))
				.andReturn().getResponse().getContentAsString();
		String agentId = JsonPath.<List<String>>read(list, "$.rows[?(@.name == 'tagent1')].agentId").get(0);
		// The agent's content is written to det-form-agent/<name>.jsp under the templates
		// directory.
		assertThat(template("det-form-agent/tagent1.jsp"), containsString("<p>agent page</p>"));
		// Opening the agent by id renders that written JSP as its view.
		mvc.perform(get("/console/detFormAgent/" + agentId + ".xsp").session(s)).andExpect(view().name("/console/templates/det-form-agent/tagent1"));
		byte[] zip = mvc.perform(get("/console/detFormAgent/exposeAgent.action").session(s).param("agentIds", "[\"" + agentId + "\"]"))
				.andReturn().getResponse().getContentAsByteArray();
		// The zip holds one entry named after the agent with the .formagent suffix.
		assertThat(zipEntries(zip), hasItem("tagent1.formagent"));
	}

	@Test
	public void businessPanelOwnsTheFieldsPutInIt() throws Exception {
		MockHttpSession s = signIn();
		String appId = createApp(s, "TAPP7");
		String formId = createForm(s, appId, "FORM1", "<p><sot:textfield name=\"a\" id=\"a\"/></p>");
		String fields = "/console/detformfield/getfields/" + appId + "/" + formId + ".action";
		mvc.perform(post("/console/detformfield/createfield/" + appId + "/" + formId + ".action").session(s).param("detFormDefine.formId", formId)
				.param("fieldName", "a").param("fieldType", "text").param("fieldLength", "50")).andExpect(jsonPath("$.success").value(true));
		mvc.perform(post("/console/detFormBizPanel/saveOrUpdate.action").session(s).param("appId", appId).param("formId", formId)
				.param("name", "panelA").param("description", "Panel A")).andExpect(jsonPath("$.state").value(true));
		// The new form has only this panel, so rows[0] is it.
		String panelId = JsonPath.read(mvc.perform(post("/console/detFormBizPanel/listAll.action").session(s).param("formId", formId))
				.andReturn().getResponse().getContentAsString(), "$.rows[0].bizpanelId");
		String fieldId = JsonPath.read(mvc.perform(get(fields).session(s)).andReturn().getResponse().getContentAsString(), "$.rows[0].fieldId");
		// The update resends the field's name, type and length along with bizpanelId; only the
		// panel changes.
		mvc.perform(post("/console/detformfield/updatefield/" + appId + "/" + formId + ".action").session(s).param("detFormDefine.formId", formId)
				.param("fieldId", fieldId).param("fieldName", "a").param("fieldType", "text").param("fieldLength", "50").param("bizpanelId", panelId))
				.andExpect(jsonPath("$.success").value(true));
		mvc.perform(get(fields).session(s)).andExpect(jsonPath("$.rows[0].bizpanelName").value("Panel A"));
		mvc.perform(get("/console/detFormBizPanel/detail.xsp").session(s).param("bizpanelId", panelId))
				.andExpect(view().name("/console/detformdefine/detFormBizPanelDetail"));
	}
}
