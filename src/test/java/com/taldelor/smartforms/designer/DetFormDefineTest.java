/*
 * Follows forms through the designer controllers and checks what they leave behind: the generated
 * JSP file, its history rows, its own database table, and exported files. One test writes a form,
 * rejects a repeated and an empty name, copies it, and exports it as JSP and Vue; one restores an
 * earlier version from history; two check that an alone form gets a table whose columns follow its
 * fields; and one saves a VUI form with its fields and table fields. Each test makes its own
 * application, so counts and rows[0] lookups see only that test's forms.
 */
package com.taldelor.smartforms.designer;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.junit.Assert.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;

import com.jayway.jsonpath.JsonPath;
import com.taldelor.smartforms.entity.DetFormDefine;
import com.taldelor.smartforms.service.DetFormDefineService;

public class DetFormDefineTest extends DesignerTestBase {

	/**
	 * A text field, a combobox with static values and a subform reference; the generated JSP must
	 * hold this markup unchanged.
	 */
	private static final String CONTROLS = "<p><sot:textfield name=\"fld_name\" id=\"fld_name\"/></p>"
			+ "<p><sot:combobox name=\"fld_kind\" id=\"fld_kind\" staticvalue=\"1|A,2|B\"/></p><sot:subform formname=\"SUB1\"/>";

	@Test
	public void formIsWrittenAsJspWithItsControlsCopiedAndExported() throws Exception {
		MockHttpSession s = signIn();
		String appId = createApp(s, "TAPP2");
		String formId = createForm(s, appId, "FORM1", CONTROLS);
		String jsp = template("TAPP2/FORM1.jsp");
		// The JSP must declare the sot tag library's URI for its controls.
		assertThat(jsp, containsString("uri=\"http://www.taldelor.com/smartforms/sot\""));
		assertThat(jsp, containsString(CONTROLS));

		// A second form named FORM1 in the same application must be refused with the
		// duplicate-name message.
		mvc.perform(post("/console/detform/createform/" + appId + ".action").session(s).param("datApplication.appId", appId).param("formName", "FORM1"))
				.andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.msg").value(containsString("表单名称已存在")));
		// An empty name must be refused as well.
		mvc.perform(post("/console/detform/createform/" + appId + ".action").session(s).param("datApplication.appId", appId).param("formName", ""))
				.andExpect(jsonPath("$.success").value(false));

		// The copy must get its own JSP with the same controls.
		mvc.perform(post("/console/detform/copyForm.action").session(s).param("sourceFormId", formId).param("formName", "FORM2").param("formTitle", "copy"))
				.andExpect(jsonPath("$.state").value(true));
		assertThat(template("TAPP2/FORM2.jsp"), containsString(CONTROLS));

		byte[] zip = mvc.perform(get("/console/detform/exportJsp.action").session(s).param("formId", "[\"" + formId + "\"]"))
				.andReturn().getResponse().getContentAsByteArray();
		assertThat(zipEntries(zip), hasItem("TAPP2/FORM1.jsp"));
		// FORM3 is a fresh single-field form; the Vue export answers with one result per form,
		// whose file path contains vue-mint-form.
		String vueId = createForm(s, appId, "FORM3", "<p><sot:textfield name=\"fld_name\" id=\"fld_name\"/></p>");
		mvc.perform(post("/console/detform/exportVueForm.action").session(s).param("formIds", "[\"" + vueId + "\"]"))
				.andExpect(jsonPath("$[0].success").value(true)).andExpect(jsonPath("$[0].filePath").value(containsString("vue-mint-form")));
		// The application then holds FORM1, the copy FORM2 and FORM3, so total is 3.
		mvc.perform(get("/console/detform/getforms/" + appId + ".action").session(s).param("page", "1").param("rows", "10"))
				.andExpect(jsonPath("$.total").value(3));
	}

	@Test
	public void restoringAHistoryVersionBringsItsContentBack() throws Exception {
		MockHttpSession s = signIn();
		String appId = createApp(s, "TAPP3");
		String formId = createForm(s, appId, "FORM1", "<p>v1</p>");
		// Updating the content to v2 moves v1 into history.
		mvc.perform(post("/console/detform/updateform/" + appId + ".action").session(s).param("datApplication.appId", appId)
				.param("formId", formId).param("formName", "FORM1").param("formContent", "<p>v2</p>")).andExpect(jsonPath("$.success").value(true));
		// At this point the only history row holds v1.
		String shows = mvc.perform(post("/console/detform/history/shows/" + formId + ".action").session(s).param("page", "1").param("rows", "10"))
				.andExpect(jsonPath("$.rows[0].formContent").value("<p>v1</p>")).andReturn().getResponse().getContentAsString();
		String histId = JsonPath.read(shows, "$.rows[0].histId");
		DetFormDefine viewed = (DetFormDefine) mvc.perform(get("/console/detform/history/view.xsp").session(s).param("histId", histId))
				.andExpect(view().name("/console/detformdefine/history/view")).andReturn().getModelAndView().getModel().get("formDef");
		assertThat(viewed.getFormContent(), is("<p>v1</p>"));
		// The history view shows v1 while the live JSP still holds v2.
		assertThat(template("TAPP3/FORM1.jsp"), containsString("<p>v2</p>"));

		mvc.perform(post("/console/detform/history/revivification.action").session(s).param("histId", histId)).andExpect(jsonPath("$.state").value(true));
		// Only the start of the restored content is checked.
		assertThat(wac.getBean(DetFormDefineService.class).load(formId).getFormContent(), startsWith("<p>v1</p>"));
		assertThat(template("TAPP3/FORM1.jsp"), not(containsString("<p>v2</p>")));
		// Restoring puts the replaced v2 content into history as the first row.
		mvc.perform(post("/console/detform/history/shows/" + formId + ".action").session(s).param("page", "1").param("rows", "10"))
				.andExpect(jsonPath("$.rows[0].formContent").value("<p>v2</p>"));
	}

	@Test
	public void aloneFormTableIsMadeLosesARemovedFieldAndGoesWithTheForm() throws Exception {
		MockHttpSession s = signIn();
		String appId = createApp(s, "TAPP9");
		String formId = createForm(s, appId, "AF1", "<p/>");
		// The field is marked output yes, the same as the field in the next test.
		mvc.perform(post("/console/detformfield/createfield/" + appId + "/" + formId + ".action").session(s).param("detFormDefine.formId", formId)
				.param("fieldName", "amount").param("fieldType", "text").param("fieldLength", "50").param("output", "yes")).andExpect(jsonPath("$.success").value(true));
		// Setting aloneForm to y makes a table AF_<app>_<form>, here AF_TAPP9_AF1, with an AMOUNT
		// column for the field.
		mvc.perform(post("/console/detform/updateform/" + appId + ".action").session(s).param("datApplication.appId", appId).param("formId", formId)
				.param("formName", "AF1").param("formContent", "<p/>").param("aloneForm", "y")).andExpect(jsonPath("$.success").value(true));
		JdbcTemplate jdbc = new JdbcTemplate(wac.getBean("dataSource", DataSource.class));
		String columns = "select count(*) from all_tab_columns where TABLE_NAME='AF_TAPP9_AF1' and COLUMN_NAME='AMOUNT'";
		assertThat(jdbc.queryForObject(columns, Integer.class), is(1));
		String fieldId = JsonPath.read(mvc.perform(get("/console/detformfield/getfields/" + appId + "/" + formId + ".action").session(s))
				.andReturn().getResponse().getContentAsString(), "$.rows[0].fieldId");
		// Deleting the field must drop its column from the table.
		mvc.perform(post("/console/detformfield/deletefield/" + appId + "/" + formId + ".action").session(s).param("fieldIds[]", fieldId))
				.andExpect(jsonPath("$.success").value(true));
		assertThat(jdbc.queryForObject(columns, Integer.class), is(0));
		mvc.perform(post("/console/detform/deleteform/" + appId + ".action").session(s).param("formIds[]", formId)).andExpect(jsonPath("$.success").value(true));
		// Deleting the form must drop its table.
		assertThat(jdbc.queryForObject("select count(*) from all_tables where TABLE_NAME='AF_TAPP9_AF1'", Integer.class), is(0));
	}

	@Test
	public void aTextFieldWithoutALengthGetsItsAloneFormColumn() throws Exception {
		MockHttpSession s = signIn();
		String appId = createApp(s, "TAPP10");
		String formId = createForm(s, appId, "AF2", "<p/>");
		// No fieldLength is sent, yet the table must still get a REMARK column.
		mvc.perform(post("/console/detformfield/createfield/" + appId + "/" + formId + ".action").session(s).param("detFormDefine.formId", formId)
				.param("fieldName", "remark").param("fieldType", "text").param("output", "yes")).andExpect(jsonPath("$.success").value(true));
		mvc.perform(post("/console/detform/updateform/" + appId + ".action").session(s).param("datApplication.appId", appId).param("formId", formId)
				.param("formName", "AF2").param("formContent", "<p/>").param("aloneForm", "y")).andExpect(jsonPath("$.success").value(true));
		assertThat(new JdbcTemplate(wac.getBean("dataSource", DataSource.class)).queryForObject(
				"select count(*) from all_tab_columns where TABLE_NAME='AF_TAPP10_AF2' and COLUMN_NAME='REMARK'", Integer.class), is(1));
	}

	@Test
	public void vuiFormIsSavedWithItsFieldsAndTableFields() throws Exception {
		MockHttpSession s = signIn();
		String appId = createApp(s, "TAPP4");
		// The VUI create page's view name is matched exactly as written.
		mvc.perform(get("/console/detform/createvui/" + appId + ".xsp").session(s)).andExpect(view().name("/console/detformdefine/vuiform_ceate"));
		mvc.perform(post("/console/detform/savevuiform/" + appId + ".action").session(s).param("datApplication.appId", appId)
				.param("formName", "VUI1").param("formUitype", "vuiform").param("formContent", "<input type=\"text\" name=\"a\" v-model=\"a\" />"))
				.andExpect(jsonPath("$.success").value(true));
		// The VUI save's id is found by name through the service, as with createForm.
		String formId = wac.getBean(DetFormDefineService.class).loadByName(appId, "VUI1").getFormId();
		DetFormDefine vui = (DetFormDefine) mvc.perform(get("/console/detform/modifyvui/" + appId + "/" + formId + ".xsp").session(s))
				.andExpect(view().name("/console/detformdefine/vuiform_modify")).andReturn().getModelAndView().getModel().get("formDef");
		assertThat(vui.getFormUitype(), is("vuiform"));
		mvc.perform(post("/console/detformfield/createfield/" + appId + "/" + formId + ".action").session(s).param("detFormDefine.formId", formId)
				.param("fieldName", "a").param("fieldType", "text").param("fieldLength", "50")).andExpect(jsonPath("$.success").value(true));
		mvc.perform(get("/console/detformfield/getfields/" + appId + "/" + formId + ".action").session(s)).andExpect(jsonPath("$.rows[0].fieldName").value("a"));
		// fieldsData is a JSON array of table-field records; getTableFields returns them as a
		// top-level array.
		mvc.perform(post("/console/detform/saveTableFields.action").session(s).param("formId", formId)
				.param("fieldsData", "[{\"formId\":\"" + formId + "\",\"tableId\":\"t1\",\"fieldName\":\"c1\"}]")).andExpect(jsonPath("$.success").value(true));
		mvc.perform(get("/console/detform/getTableFields.action").session(s).param("formId", formId)).andExpect(jsonPath("$[0].fieldName").value("c1"));
	}
}
