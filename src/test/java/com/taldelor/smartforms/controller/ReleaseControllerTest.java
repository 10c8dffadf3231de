/*
 * Exercises release export and import end to end. Each test designs an application and a process,
 * saves a release of chosen parts and exports it as a zip, then removes the originals and uploads
 * the zip again. The first test checks that the application returns under a new id with its form,
 * panel, script, view and snapshot. The second checks that a process whose sub-catalog no longer
 * exists is placed under the parent catalog that remains.
 */
package com.taldelor.smartforms.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.Collections;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

import com.alibaba.fastjson.JSON;
import com.taldelor.smartforms.SpringWebTestBase;
import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.bpm.BpmProcessCata;
import com.taldelor.smartforms.entity.bpm.BpmProcessMeta;
import com.taldelor.smartforms.entity.bpm.BpmProcessSnapshot;
import com.taldelor.smartforms.service.DatApplicationService;
import com.taldelor.smartforms.service.DetDataViewService;
import com.taldelor.smartforms.service.DetFormBizPanelService;
import com.taldelor.smartforms.service.DetFormDefineService;
import com.taldelor.smartforms.service.DetScriptLibService;
import com.taldelor.smartforms.service.bpm.BpmProcessCataService;
import com.taldelor.smartforms.service.bpm.BpmProcessMetaService;
import com.taldelor.smartforms.service.bpm.BpmProcessSnapshotService;

public class ReleaseControllerTest extends SpringWebTestBase {

	@Autowired
	private DatApplicationService datApplicationService;
	@Autowired
	private DetFormDefineService detFormDefineService;
	@Autowired
	private DetFormBizPanelService detFormBizPanelService;
	@Autowired
	private DetScriptLibService detScriptLibService;
	@Autowired
	private DetDataViewService detDataViewService;
	@Autowired
	private BpmProcessCataService bpmProcessCataService;
	@Autowired
	private BpmProcessMetaService bpmProcessMetaService;
	@Autowired
	private BpmProcessSnapshotService bpmProcessSnapshotService;

	@Test
	public void exportedReleaseImportedAfterDeletingTheAppRecreatesIt() throws Exception {
		// One signed-in session is reused by every request, so all of them run as the same user.
		MockHttpSession s = signIn();
		// 设计: 应用库, 表单, 应用脚本, 视图 (设计器的接口), 流程分类/元数据/快照 (没有页面的, 用服务)
		mvc.perform(post("/console/datapp/createdatapp.xsp").session(s).param("appName", "relapp").param("appTitle", "发布应用"));
		// The create response is not inspected; the new application's id is read back through the
		// service by name.
		String appId = datApplicationService.getDatApplicationByName("relapp").getAppId();
		mvc.perform(post("/console/detform/createform/" + appId + ".xsp").session(s).param("datApplication.appId", appId)
				.param("formName", "relform").param("formTitle", "发布表单").param("formContent", "<p>hello</p>")).andExpect(jsonPath("$.success").value(true));
		// The panel is attached to the form by an id looked up by name, so this must follow form
		// creation.
		mvc.perform(post("/console/detFormBizPanel/saveOrUpdate.xsp").session(s).param("formId", detFormDefineService.loadByName(appId, "relform").getFormId())
				.param("appId", appId).param("name", "relpanel")).andExpect(jsonPath("$.state").value(true));
		mvc.perform(post("/console/detScriptLib/global/saveOrUpdate.xsp").session(s).param("appId", appId).param("scriptName", "relscript")
				.param("scriptCode", "var a = 1;")).andExpect(jsonPath("$.state").value(true));
		mvc.perform(post("/console/detview/createdetview/" + appId + ".xsp").session(s).param("datApplication.appId", appId)
				.param("viewName", "relview").param("viewTitle", "发布视图")).andExpect(jsonPath("$.success").value(true));
		BpmProcessCata cata = new BpmProcessCata();
		cata.setCataName("发布流程");
		cata.setParentCataId("0");
		bpmProcessCataService.create(cata);
		BpmProcessMeta meta = new BpmProcessMeta();
		meta.setWorkflowName("relflow");
		meta.setWorkflowCode("RELFLOW");
		meta.setWorkflowCataId(cata.getCataId());
		// Metadata and snapshot share processAppId and bpdId, the pair by which the snapshot is
		// looked up after import.
		meta.setProcessAppId("relProcApp");
		meta.setBpdId("relBpd");
		bpmProcessMetaService.create(meta);
		BpmProcessSnapshot snapshot = new BpmProcessSnapshot();
		snapshot.setSnapshotName("relsnap");
		snapshot.setProcessAppId("relProcApp");
		snapshot.setBpdId("relBpd");
		// After create, the snapshot holds its generated id, which the release refers to as
		// processSnapshotCode.
		bpmProcessSnapshotService.create(snapshot);

		// The release names what to include: form relform, script relscript, view relview and the
		// snapshot. The empty parameters include no sub-forms or shared libraries.
		mvc.perform(post("/console/release/saveReleaseInfo.xsp").session(s).param("appId", appId).param("appName", "relapp").param("formName", "relform")
				.param("appSubForm", "").param("appScriptLib", "relscript").param("appDataView", "relview").param("processSnapshotCode", snapshot.getSnapshotId())
				.param("shareScriptLib", "").param("shareStyleLib", "").param("shareSubForm", "").param("releaseTag", "v1").param("releaseDescribe", "第一版"))
				.andExpect(jsonPath("$.code").value(200));
		// Export records are filtered by tag v1 and the first row's releaseId is used.
		String releaseId = JSON.parseObject(mvc.perform(post("/console/release/getExportRecord.xsp").session(s).param("page", "1").param("rows", "10")
				.param("releaseTag", "v1")).andReturn().getResponse().getContentAsString()).getJSONArray("rows").getJSONObject(0).getString("releaseId");
		byte[] zip = mvc.perform(get("/console/release/export.xsp").session(s).param("releaseId", releaseId)).andReturn().getResponse().getContentAsByteArray();

		// Only the application and snapshot are removed; the asserts below confirm both are gone,
		// so anything found afterwards came from the zip.
		mvc.perform(post("/console/datapp/deletedatapp.xsp").session(s).param("appids[]", appId)).andExpect(jsonPath("$.success").value(true));
		mvc.perform(post("/console/bpm/processSnapshot/delete.xsp").session(s).param("snapshotIds[]", snapshot.getSnapshotId()));
		assertNull(datApplicationService.getDatApplicationByName("relapp"));
		assertNull(bpmProcessSnapshotService.getLastProcessSnapshot("relProcApp", "relBpd"));

		mvc.perform(multipart("/console/release/upload.xsp").file(new MockMultipartFile("file", "v1.zip", "application/zip", zip)).session(s))
				.andExpect(jsonPath("$.state").value(true));
		DatApplication app = datApplicationService.getDatApplicationByName("relapp");
		// Import gives the application a new id instead of reusing the exported one, so each check
		// below looks parts up by name under that id.
		assertNotEquals(appId, app.getAppId());
		assertEquals("<p>hello</p>", detFormDefineService.loadByName(app.getAppId(), "relform").getFormContent());
		// The panel must point at the new application id, not at the deleted one.
		assertEquals(app.getAppId(), detFormBizPanelService.getByName("relpanel", detFormDefineService.loadByName(app.getAppId(), "relform").getFormId()).getAppId());
		assertEquals("var a = 1;", detScriptLibService.loadByName(app.getAppId(), "relscript").getScriptCode());
		assertNotNull(detDataViewService.loadByName(app.getAppId(), "relview"));
		// The snapshot was deleted before the upload, so finding it by process app and BPD ids
		// shows it was restored from the zip.
		assertEquals("relsnap", bpmProcessSnapshotService.getLastProcessSnapshot("relProcApp", "relBpd").getSnapshotName());
	}

	@Test
	public void processInASubCatalogIsImportedUnderTheExistingParent() throws Exception {
		MockHttpSession s = signIn();
		mvc.perform(post("/console/datapp/createdatapp.xsp").session(s).param("appName", "relapp2").param("appTitle", "发布应用2"));
		String appId = datApplicationService.getDatApplicationByName("relapp2").getAppId();
		mvc.perform(post("/console/detform/createform/" + appId + ".xsp").session(s).param("datApplication.appId", appId)
				.param("formName", "relform2").param("formTitle", "发布表单2").param("formContent", "<p>2</p>"));
		BpmProcessCata parent = new BpmProcessCata();
		parent.setCataName("发布父类");
		parent.setParentCataId("0");
		bpmProcessCataService.create(parent);
		BpmProcessCata child = new BpmProcessCata();
		child.setCataName("发布子类");
		child.setParentCataId(parent.getCataId());
		bpmProcessCataService.create(child);
		BpmProcessMeta meta = new BpmProcessMeta();
		meta.setWorkflowName("relflow2");
		meta.setWorkflowCode("RELFLOW2");
		meta.setWorkflowCataId(child.getCataId());
		meta.setProcessAppId("relProcApp2");
		meta.setBpdId("relBpd2");
		bpmProcessMetaService.create(meta);
		BpmProcessSnapshot snapshot = new BpmProcessSnapshot();
		snapshot.setSnapshotName("relsnap2");
		snapshot.setProcessAppId("relProcApp2");
		snapshot.setBpdId("relBpd2");
		bpmProcessSnapshotService.create(snapshot);
		// Only the form and the process snapshot are released, with no script or view.
		mvc.perform(post("/console/release/saveReleaseInfo.xsp").session(s).param("appId", appId).param("appName", "relapp2").param("formName", "relform2")
				.param("appSubForm", "").param("appScriptLib", "").param("appDataView", "").param("processSnapshotCode", snapshot.getSnapshotId())
				.param("shareScriptLib", "").param("shareStyleLib", "").param("shareSubForm", "").param("releaseTag", "v2").param("releaseDescribe", "子分类"))
				.andExpect(jsonPath("$.code").value(200));
		String releaseId = JSON.parseObject(mvc.perform(post("/console/release/getExportRecord.xsp").session(s).param("page", "1").param("rows", "10")
				.param("releaseTag", "v2")).andReturn().getResponse().getContentAsString()).getJSONArray("rows").getJSONObject(0).getString("releaseId");
		byte[] zip = mvc.perform(get("/console/release/export.xsp").session(s).param("releaseId", releaseId)).andReturn().getResponse().getContentAsByteArray();

		// 目标环境只有父分类
		mvc.perform(post("/console/bpm/processSnapshot/delete.xsp").session(s).param("snapshotIds[]", snapshot.getSnapshotId()));
		// The metadata and child catalog are removed too, while the parent catalog stays.
		bpmProcessMetaService.delete(Collections.singletonList(meta.getWorkflowId()));
		bpmProcessCataService.delete(child.getCataId());

		mvc.perform(multipart("/console/release/upload.xsp").file(new MockMultipartFile("file", "v2.zip", "application/zip", zip)).session(s))
				.andExpect(jsonPath("$.state").value(true));
		assertEquals("relsnap2", bpmProcessSnapshotService.getLastProcessSnapshot("relProcApp2", "relBpd2").getSnapshotName());
		// The imported metadata is found by its workflow code. Its catalog's parent must be the
		// pre-existing parent, so import hangs the child under that parent rather than creating a
		// new one.
		String cataId = bpmProcessMetaService.getBpmProcessMetaByCode("RELFLOW2").getWorkflowCataId();
		assertEquals(parent.getCataId(), bpmProcessCataService.getProcessCataById(cataId).getParentCataId());
	}
}
