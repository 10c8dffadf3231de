/*
 * Runs one end-to-end pass over system metadata through the console endpoints: category tree,
 * items, owners, Excel export and import, copy, remount, and zip export and import. One session,
 * assigned at the start of the test, is used by every call through the call helper. cata creates a
 * category and finds its id by name, and metaNames lists a category's item names. Each category
 * name gets a System.nanoTime() suffix so that name lookups do not hit categories left in the
 * database by earlier runs.
 */
package com.taldelor.smartforms.rules;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.List;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.jayway.jsonpath.JsonPath;
import com.taldelor.smartforms.SpringWebTestBase;

/** 系统元数据: 分类树、元数据、责任人、Excel与zip导出导入、重新挂载、复制 */
public class SystemMetaTest extends SpringWebTestBase {

	/**
	 * Must be assigned by signIn() before call is used, because call attaches it to every request.
	 */
	private MockHttpSession s;

	/**
	 * Params alternate name and value. The body is decoded as UTF-8 so that Chinese names survive
	 * the JsonPath filters.
	 */
	private String call(MockHttpServletRequestBuilder req, String... params) throws Exception {
		for (int i = 0; i < params.length; i += 2) {
			req.param(params[i], params[i + 1]);
		}
		return mvc.perform(req.session(s)).andReturn().getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8);
	}

	private String cata(String name, String parent) throws Exception {
		call(post("/console/systemMetaCata/createOrUpdate.action"), "cataName", name, "parentCataId", parent);
		// Creation returns no id, so the tree list is searched by name and the first match is
		// taken.
		return JsonPath.<List<String>>read(call(post("/console/systemMetaCata/getSystemMetaCatas.action")), "$.data[?(@.name == '" + name + "')].id").get(0);
	}

	/**
	 * Reads one page of up to 100 items, which covers the few items each category gets here.
	 */
	private List<String> metaNames(String cataId) throws Exception {
		return JsonPath.read(call(post("/console/systemMeta/findByPage.action"), "page", "1", "rows", "100", "metaCataId", cataId), "$.rows[*].metaName");
	}

	@Test
	public void categoryTreeWithItemsAndOwnersIsExportedAndImported() throws Exception {
		s = signIn();
		String empNum = (String) s.getAttribute("_currUserNum");
		// east is nested under region, which the tree check below confirms.
		String region = cata("地区" + System.nanoTime(), "0"), east = cata("华东" + System.nanoTime(), region);
		call(post("/console/systemMeta/createOrUpdate.action"), "metaName", "上海", "metaValue", "SH", "metaCataId", east, "description", "直辖市");
		call(post("/console/systemMeta/createOrUpdate.action"), "metaName", "杭州", "metaValue", "HZ", "metaCataId", east);
		mvc.perform(post("/console/systemMetaCata/getSystemMetaCataTree.action").session(s))
				.andExpect(jsonPath("$.data[?(@.id == '" + region + "')].children[0].id").value(east));
		// Owners use the form name(employeeNumber); and are attached to the whole category.
		call(post("/console/systemMeta/createOrUpdateOwner.action"), "owners_people_value_num", "admin(" + empNum + ");", "metaCataId", east);
		mvc.perform(post("/console/systemMeta/getOwnersData.action").session(s).param("cataId", east))
				.andExpect(jsonPath("$.userIds").value(org.hamcrest.CoreMatchers.endsWith("(" + empNum + ");")));
		// The owner list, filtered by item name, has exactly one row for 上海.
		assertEquals(1, (int) JsonPath.read(call(post("/console/systemMetaOwner/findByPage.action"), "page", "1", "rows", "100", "metaName", "上海"), "$.total"));

		// Excel: 导出后导入到另一分类
		List<String> ids = JsonPath.read(call(post("/console/systemMeta/findByPage.action"), "page", "1", "rows", "100", "metaCataId", east), "$.rows[*].metaId");
		// A GET with selected metaIds[] returns the chosen items as an xlsx byte array.
		byte[] xlsx = mvc.perform(get("/console/systemMeta/export.action").session(s).param("metaCataId", east).param("metaIds[]", ids.toArray(new String[0])))
				.andReturn().getResponse().getContentAsByteArray();
		String north = cata("华北" + System.nanoTime(), "0");
		mvc.perform(multipart("/console/systemMeta/import.action").file(new MockMultipartFile("file", "meta.xlsx", null, xlsx)).param("importMetaCataId", north)
				.session(s)).andExpect(jsonPath("$.state").value(true));
		// The import copies rather than moves: east keeps its 2 items while north gains all of
		// their names.
		assertEquals(2, metaNames(east).size());
		assertEquals(true, metaNames(north).containsAll(metaNames(east)));

		// 复制、重新挂载
		String west = cata("西部" + System.nanoTime(), "0");
		// Copies just the first item, so west ends up with exactly 1.
		call(post("/console/systemMetaCata/metaDataCopyTo.action"), "oCataId", east, "metaIds", "[\"" + ids.get(0) + "\"]", "copyToCataId", west);
		assertEquals(1, metaNames(west).size());
		// Remounting moves east under north, so east becomes north's first child in the tree.
		call(post("/console/systemMetaCata/remountCataNode.action"), "id", east, "remountId", north);
		mvc.perform(post("/console/systemMetaCata/getSystemMetaCataTree.action").session(s))
				.andExpect(jsonPath("$.data[?(@.id == '" + north + "')].children[0].id").value(east));

		// zip: 导出地区以下, 删掉后再导入
		byte[] zip = mvc.perform(post("/console/systemMeta/export.action").session(s).param("metaInfo", "{\"metaCataId\":\"" + west + "\",\"metaIds\":[]}"))
				.andReturn().getResponse().getContentAsByteArray();
		// The item is deleted before its category. The zip import must then recreate the category
		// under the same id west, because the final count queries by that id.
		call(post("/console/systemMeta/delete.action"), "metaIds[]", JsonPath.<String>read(call(post("/console/systemMeta/findByPage.action"),
				"page", "1", "rows", "10", "metaCataId", west), "$.rows[0].metaId"));
		call(post("/console/systemMetaCata/delete.action"), "cataId", west);
		mvc.perform(multipart("/console/systemMeta/importSysMeta.action").file(new MockMultipartFile("zipFile", "m.zip", null, zip)).session(s))
				.andExpect(jsonPath("$.state").value(true));
		assertEquals(1, metaNames(west).size());
	}
}
