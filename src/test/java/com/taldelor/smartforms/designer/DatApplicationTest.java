/*
 * Follows one application through its life by the designer controllers: creation makes a database
 * view for it, its title is changed and seen in the list, its designer page opens, and a form
 * added to it makes a second view. Exporting gives a zip holding the application and form
 * definition entries, and deleting the application must drop both views, counted through views.
 */
package com.taldelor.smartforms.designer;

import static org.hamcrest.CoreMatchers.hasItems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

public class DatApplicationTest extends DesignerTestBase {

	@Test
	public void applicationIsCreatedExportedAndDeletedWithItsViews() throws Exception {
		MockHttpSession s = signIn();
		String appId = createApp(s, "TAPP1");
		// Creating TAPP1 must add exactly one view named SMF_APPVIEW_TAPP1.
		assertEquals(1, views("SMF_APPVIEW_TAPP1"));
		mvc.perform(post("/console/datapp/updatedatapp.action").session(s).param("appId", appId).param("appTitle", "new title"))
				.andExpect(jsonPath("$.success").value(true));
		mvc.perform(get("/console/datapp/getalldatapps.action").session(s).param("page", "1").param("rows", "50").param("name", "TAPP1"))
				.andExpect(jsonPath("$.rows[0].appTitle").value("new title"));
		mvc.perform(get("/console/datapp/designer/" + appId + ".xsp").session(s))
				.andExpect(view().name("/console/datapplication/designer")).andExpect(model().attribute("appname", "TAPP1"));
		createForm(s, appId, "FORM_A", "<p><sot:textfield name=\"a\" id=\"a\"/></p>");
		// A form FORM_A in application TAPP1 gets its own view, VIEW_TAPP1_FORM_A.
		assertEquals(1, views("VIEW_TAPP1_FORM_A"));

		// The ids to export go as a JSON array in one parameter.
		byte[] zip = mvc.perform(get("/console/datapp/export.action").session(s).param("appId", "[\"" + appId + "\"]"))
				.andReturn().getResponse().getContentAsByteArray();
		assertThat(zipEntries(zip), hasItems("TAPP1/_app_/TAPP1.datApplication", "TAPP1/_form_/FORM_A.detFormDefine"));

		mvc.perform(post("/console/datapp/deletedatapp.action").session(s).param("appids[]", appId)).andExpect(jsonPath("$.success").value(true));
		// Deleting the application removes the form's view as well as its own.
		assertEquals(0, views("SMF_APPVIEW_TAPP1"));
		assertEquals(0, views("VIEW_TAPP1_FORM_A"));
	}
}
