/*
 * Drives the subform designer endpoints through MockMvc in one signed-in session and checks both
 * the JSON replies and the JSP files the server writes. The first test takes an application's
 * subform through create, list, update, history restore, zip export and delete. The second runs
 * the same write-and-restore cycle for a shared subform that belongs to no application. Each step
 * reads an id from the previous reply and passes it to the next request, so the steps only work in
 * the order written.
 */
package com.taldelor.smartforms.designer;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.junit.Assert.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.jayway.jsonpath.JsonPath;

public class DetSubFormDefineTest extends DesignerTestBase {

	@Test
	public void subFormIsWrittenRestoredExportedAndDeleted() throws Exception {
		MockHttpSession s = signIn();
		// The subform endpoints take the application id twice, once in the URL path and once as
		// the datApplication.appId parameter, so the id returned here is used in both places.
		String appId = createApp(s, "TAPP5");
		mvc.perform(post("/console/detsubform/createform/" + appId + ".action").session(s).param("datApplication.appId", appId)
				.param("subformName", "SUB1").param("subformContent", "<p>sub v1</p>")).andExpect(jsonPath("$.success").value(true));
		String list = mvc.perform(get("/console/detsubform/getforms/" + appId + ".action").session(s).param("page", "1").param("rows", "10"))
				.andReturn().getResponse().getContentAsString();
		// The list reply is not checked for success. The first row is taken as the new subform,
		// which relies on the freshly created application holding only this one subform.
		String subformId = JsonPath.read(list, "$.rows[0].subformId");
		// The written JSP is expected to open with a div whose id is the subform name, then a
		// newline, then the submitted content.
		assertThat(template("defined-sub-form/TAPP5/SUB1.jsp"), containsString("<div id=\"SUB1\">\n<p>sub v1</p>"));
		mvc.perform(post("/console/detsubform/updateform/" + appId + ".action").session(s).param("datApplication.appId", appId)
				.param("subformId", subformId).param("subformName", "SUB1").param("subformContent", "<p>sub v2</p>")).andExpect(jsonPath("$.success").value(true));
		// The update leaves a history entry. Restoring the first history row must bring the file
		// back to the v1 content, so that row is expected to be the version saved before the
		// update.
		String hist = mvc.perform(post("/console/detsubform/history/shows/" + subformId + ".action").session(s).param("page", "1").param("rows", "10"))
				.andReturn().getResponse().getContentAsString();
		mvc.perform(post("/console/detsubform/history/revivification.action").session(s).param("histId", (String) JsonPath.read(hist, "$.rows[0].histId")))
				.andExpect(jsonPath("$.state").value(true));
		assertThat(template("defined-sub-form/TAPP5/SUB1.jsp"), containsString("<p>sub v1</p>"));
		// The export takes the ids as one JSON array string, not as repeated parameters. Inside
		// the zip, each entry path is the application name followed by the subform file name.
		byte[] zip = mvc.perform(get("/console/detsubform/exportJsp.action").session(s).param("subformId", "[\"" + subformId + "\"]").param("datAppId", appId))
				.andReturn().getResponse().getContentAsByteArray();
		assertThat(zipEntries(zip), hasItem("TAPP5/SUB1.jsp"));
		// Deletion takes the ids as a formIds[] array. The list request after it sends no paging
		// parameters and must still report a total of zero.
		mvc.perform(post("/console/detsubform/deleteform/" + appId + ".action").session(s).param("formIds[]", subformId)).andExpect(jsonPath("$.success").value(true));
		mvc.perform(get("/console/detsubform/getforms/" + appId + ".action").session(s)).andExpect(jsonPath("$.total").value(0));
	}

	@Test
	public void sharedSubFormIsWrittenAndRestored() throws Exception {
		MockHttpSession s = signIn();
		// A shared subform is created with no application id, and its JSP is written under the
		// detShareSubformDefine folder instead of an application folder.
		mvc.perform(post("/console/detShareSubform/createform.action").session(s).param("subformName", "TSHARE1").param("subformContent", "<p>shared v1</p>"))
				.andExpect(jsonPath("$.success").value(true));
		String list = mvc.perform(post("/console/detShareSubform/shows.action").session(s).param("page", "1").param("rows", "100"))
				.andReturn().getResponse().getContentAsString();
		// The shared list can hold rows left by other tests, so the row is picked with a name
		// filter. The filter returns a list, and its first match is used.
		String id = JsonPath.<java.util.List<String>>read(list, "$.rows[?(@.subformName == 'TSHARE1')].subformId").get(0);
		mvc.perform(post("/console/detShareSubform/updateform.action").session(s).param("subformId", id).param("subformName", "TSHARE1")
				.param("subformContent", "<p>shared v2</p>")).andExpect(jsonPath("$.success").value(true));
		assertThat(template("defined-sub-form/detShareSubformDefine/TSHARE1.jsp"), containsString("<p>shared v2</p>"));
		// Here the history is restored after the update, not before, so restoring the first
		// history row turns v2 back into v1.
		String hist = mvc.perform(post("/console/detShareSubform/history/shows/" + id + ".action").session(s).param("page", "1").param("rows", "10"))
				.andReturn().getResponse().getContentAsString();
		mvc.perform(post("/console/detShareSubform/history/revivification.action").session(s).param("histId", (String) JsonPath.read(hist, "$.rows[0].histId")))
				.andExpect(jsonPath("$.state").value(true));
		assertThat(template("defined-sub-form/detShareSubformDefine/TSHARE1.jsp"), containsString("<p>shared v1</p>"));
	}
}
