/*
 * Stores and reads the rows of dynamic tables that belong to a data document, each row persisted
 * through gdao as a DatTableRow holding either an XML document (rowData) or a JSON string
 * (rowJsonData), with dataFmt telling which one applies. Writes come in three forms:
 * createOrUpdateV1 updates or inserts a single row, while createOrUpdateV2 and saveInBatch delete
 * every stored row of the table and save a fresh set whose sortNum is the input array index. Reads
 * fetch rows ordered by sortNum, or updateTime in getDatas, then turn each row into one or more
 * maps. XML rows go through convertDocumentToListData, or through org.json XML conversion with
 * parseRootData and parseRowData, and JSON rows are parsed directly. New row ids are "dyrowid:"
 * followed by a random UUID.
 */
package com.taldelor.smartforms.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.DatTableRow;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.utils.XmlDataUtils;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * 实体类DatTableRow的操作服务接口
 *
 */
@Service
public class DatTableRowService extends BaseDataService {

	private static final Logger LOG = LoggerFactory.getLogger(DatTableRowService.class);

	/**
	 * 针对旧版表格数据创建或更新表格的一行数据
	 * 
	 * @param tabrow 一行数据实体对象
	 * @return 返回保存的数据行id
	 */
	public String createOrUpdateV1(DatTableRow tabrow) {
		// Stays empty on the update path, so the caller only gets an id back when a new row is
		// inserted.
		String rowId = "";
		// tabrow must already carry its DatDocument; listRows returns null when that document is
		// missing, and isEmpty treats null as empty, so that case falls through to inserting.
		List<DatTableRow> dbrows = listRows(tabrow.getDatDocument().getDocumentId(), tabrow.getTableId());
		if (!CollectionUtils.isEmpty(dbrows)) { // V1只使用第一行数据
			// Only the first row by sortNum is updated; any further rows of the same table are
			// left as they are.
			DatTableRow dbrow = dbrows.get(0);
			dbrow.setRowData(tabrow.getRowData());// 将新的表格数据更新到数据表中的数据列
			dbrow.setUpdateBy(tabrow.getUpdateBy());// 更新保存表单数据的用户
			Timestamp ts = new Timestamp(new Date().getTime());
			dbrow.setUpdateTime(ts);
			tabrow.setTableVersion("v1");
			tabrow.setDataFmt("xml");
			gdao.update(dbrow);
		} else {
			// The new id is both stored on the entity and returned.
			rowId = new StringBuilder("dyrowid:").append(UUID.randomUUID().toString()).toString();
			tabrow.setRowId(rowId);
			Timestamp ts = new Timestamp(new Date().getTime());
			tabrow.setCreateTime(ts);
			tabrow.setUpdateTime(ts);
			tabrow.setTableVersion("v1");
			tabrow.setDataFmt("xml");
			gdao.save(tabrow);
		}

		return rowId;
	}

	/**
	 * 获取表格的所有数据行
	 * 
	 * @param documentId 数据文档唯一ID
	 * @param tableId    表格唯一标识名
	 * @return
	 */
	public List<DatTableRow> listRows(String documentId, String tableId) {

		List<DatTableRow> datrows = null;

		// Returns null rather than an empty list when the document does not exist, so callers must
		// check for null.
		DatDocument datdoc = gdao.findById(DatDocument.class, documentId);
		if (datdoc != null) {
			// Ordering by sortNum returns rows in the array order used by createOrUpdateV2 and
			// saveInBatch.
			String hql = "from DatTableRow where tableId=? and datDocument=? order by sortNum";
			datrows = gdao.queryHQL(hql, tableId, datdoc);
			if (CollectionUtils.isEmpty(datrows)) {
				LOG.warn("没有找到动态表格数据行对象！");
			}
		} else {
			LOG.warn("找不到数据文档！documentId=" + documentId);
		}

		return datrows;
	}

	/**
	 * 获取动态表格的数据行
	 * 
	 * @param rowId 表格数据行唯一标识
	 * @return
	 */
	public DatTableRow load(String rowId) {
		// Returns null when the id is unknown; the warning is the only signal.
		DatTableRow tabrow = gdao.findById(DatTableRow.class, rowId);
		if (tabrow == null) {
			LOG.warn("找不到动态表格数据行！rowId=" + rowId);
		}
		return tabrow;
	}

	/**
	 * 获取动态表格的数据（XML格式）
	 * 
	 * @param documentId 数据文档唯一标识
	 * @return Map对象数据，以表ID为键，该表的数据为值
	 */
	public Map<String, Object> getDatas(String documentId) {
		// Keyed by tableId, with each value a List of row maps; an unknown document yields this
		// empty map.
		Map<String, Object> tmp = new HashMap<String, Object>();

		DatDocument datDocument = gdao.findById(DatDocument.class, documentId);
		if (datDocument == null) {
			LOG.warn("找不到数据文档，无法获取动态表格的数据！documentId=" + documentId);
			return tmp;
		}

		// Covers every table of the document, and rows are appended per table in updateTime order.
		String hql = "from DatTableRow where datDocument=? order by updateTime asc";
		List<DatTableRow> datTableRows = gdao.queryHQL(hql,datDocument);
	  
		for (DatTableRow datTableRow : datTableRows) {
			String xmldata = XmlDataUtils.toString(datTableRow.getRowData());
			// org.json turns a single <row> into a JSONObject and repeated <row> elements into a
			// JSONArray, which is why parseRootData handles both.
			JSONObject jsoDocData = XML.toJSONObject(xmldata);
			if (jsoDocData.has("root")) {
				try {
					JSONObject root = jsoDocData.getJSONObject("root");
					List<Map<String, Object>> datas = new ArrayList<>();
					datas = parseRootData(root);
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> tableDatas = (List<Map<String, Object>>) tmp
							.computeIfAbsent(datTableRow.getTableId(), k -> new ArrayList<Map<String, Object>>());
					tableDatas.addAll(datas);
				} catch (Exception e) {
					// A failing row is logged and skipped, and the loop carries on with the
					// remaining rows.
					LOG.error("获取文档的所有动态表格数据时发生错误！",e);
				} 
			}
		}

		return tmp;
	}

	/**
	 * 动态表格 根据表ID获取 所有数据行的数据，数据为List<Map<String,Object>>，
	 * 如果需要支持排序，请指定排序字段和排序顺序
	 * 
	 * @param documentId 唯一标识
	 * @param tableId    表格标识
	 * @param item       排序字段
	 * @param order      排序顺序
	 * @return
	 */
	public List<Map<String, Object>> getTableDatas(String documentId, String tableId, String item, String order) {
		// Returned empty when the document or rows are missing, and partly filled if an exception
		// stops the loop.
		List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
		try {
			List<DatTableRow> datTableRows = listRows(documentId, tableId);
			if (!CollectionUtils.isEmpty(datTableRows)) {
				for (DatTableRow tabrow : datTableRows) {
					String saveFmt = tabrow.getDataFmt();
					// A blank dataFmt is read as XML, so rows saved without a format still go
					// through the XML path.
					saveFmt = StringUtils.isBlank(saveFmt) ? "xml" : saveFmt;
					if ("json".equals(saveFmt)) {
						String jsonData = tabrow.getRowJsonData();
						if (StringUtils.isNotBlank(jsonData)) {
							JSONObject jsoRowData = new JSONObject(jsonData);
							Map<String, Object> tmpMap = new HashMap<String, Object>();
							for (String key : jsoRowData.keySet()) {
								// Values are copied as org.json gives them, so nested arrays stay
								// JSONArray instances rather than Java lists.
								tmpMap.put(key, jsoRowData.opt(key));
							}
							if (!tmpMap.isEmpty()) {
								datas.add(tmpMap);
							}
						}
					} else {
						// rowData是XML格式数据
						List<Map<String, Object>> rowDatas = convertDocumentToListData(tabrow.getRowData());
						if (!rowDatas.isEmpty()) {
							datas.addAll(rowDatas);
						}
					}
				}
				// Sorting happens only when both the field and the direction are given; otherwise
				// storage order is kept.
				if (StringUtils.isNotBlank(item) && StringUtils.isNotBlank(order)) {
					listSort(datas, item, order);
				}
			}
		} catch (Exception e) {
			LOG.error("获取动态表格数据时发生错误！",e);
		}

		return datas;
	}

	/**
	 * Any "row" value that is neither an object nor an array, such as the string produced by an
	 * empty <row/>, yields no entries.
	 */
	public List<Map<String, Object>> parseRootData(JSONObject root) {
		List<Map<String, Object>> datas = new ArrayList<>();
		if (root.has("row")) {
			if (root.get("row") instanceof JSONObject) {
				JSONObject row = root.getJSONObject("row");
				datas.add(parseRowData(row));
			} else if (root.get("row") instanceof JSONArray) {
				JSONArray rows = root.getJSONArray("row");
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					datas.add(parseRowData(row));
				}
			}
		}
		return datas;
	}

	/**
	 * A field whose value is an object is taken to hold item children. For example,
	 * <tags><item>a</item><item>b</item></tags> gives an org.json JSONArray ["a","b"], while a
	 * single <item>a</item> is wrapped into a fastjson JSONArray ["a"], so both cases come out as
	 * arrays but of different classes.
	 */
	public Map<String, Object> parseRowData(JSONObject row) {
		Map<String, Object> data = new HashMap<String, Object>();
		Object value;
		for (String key : row.keySet()) {
			value = row.get(key);

			if (value instanceof JSONObject) {
				// JSONObject.get throws when the object has no "item" key; in getDatas that
				// exception drops the whole row.
				if (((JSONObject) value).get("item") instanceof JSONArray) {
					data.put(key, ((JSONObject) value).get("item"));
				} else {
					com.alibaba.fastjson.JSONArray array = new com.alibaba.fastjson.JSONArray();
					array.add(((JSONObject) value).get("item"));
					data.put(key, array);
				}
			} else {
				data.put(key, value);
			}
		}
		return data;
	}

	/**
	 * Sorts the list in place, comparing the string form of each value, so a missing key compares
	 * as "null" and numbers compare as text ("10" sorts before "9" ascending). Any order other
	 * than "asc", ignoring case, sorts descending.
	 */
	public void listSort(List<Map<String, Object>> resultList, final String item, final String order) {

		Collections.sort(resultList, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {
				String s1 = new StringBuilder().append(o1.get(item)).toString();
				String s2 = new StringBuilder().append(o2.get(item)).toString();
				int flag = 0;
				if (order.equalsIgnoreCase("asc")) {
					flag = s1.compareTo(s2);
				} else {
					flag = s2.compareTo(s1);
				}
				// Reduces the compareTo distance to -1, 0 or 1.
				if (flag > 0) {
					return 1;
				} else if (flag == 0) {
					return 0;
				} else {
					return -1;
				}
			}
		});
	}

	/**
	 * 
	 * @param jsonData   表格行数据，JSON数组格式
	 * @param documentId 唯一标识
	 * @param tableId    表格标识
	 * @param createBy   创建人
	 * @param saveFmt    保存格式（json或xml）
	 */
	public void createOrUpdateV2(String jsonData, String documentId, String tableId, String createBy, String saveFmt) {
		// Replaces every row of the table with the given array; if parsing yields null, no rows
		// are built but the existing ones are still deleted.
		try {
			List<DatTableRow> datTableRows = new ArrayList<DatTableRow>();
			com.alibaba.fastjson.JSONArray tableRows = com.alibaba.fastjson.JSONArray.parseArray(jsonData);
			DatDocument datdoc = gdao.findById(DatDocument.class, documentId);
			if (datdoc == null) {
				LOG.warn("找不到数据文档，无法更新动态表格V2的数据！documentId=" + documentId);
				return;
			}

			if (tableRows != null) {
				Object tableRow;
				for (int i = 0; i < tableRows.size(); i++) {
					tableRow = tableRows.get(i);
					// Null elements are skipped, but sortNum still uses the array index i, so gaps
					// can appear in the stored order.
					if (tableRow != null) {
						String rowId = new StringBuilder("dyrowid:").append(UUID.randomUUID().toString()).toString();
						DatTableRow datrow = new DatTableRow();
						datrow.setRowId(rowId);
						// Only the exact value "json" stores raw JSON; anything else, including
						// null, stores an XML document.
						if ("json".equals(saveFmt)) {
							datrow.setRowJsonData(tableRow.toString());
							datrow.setDataFmt("json");
						} else {
							// The single row is wrapped into a one-element array before it is
							// converted to XML.
							com.alibaba.fastjson.JSONArray tmp = new com.alibaba.fastjson.JSONArray();
							tmp.add(tableRow);
							String xmlStr = XmlDataUtils.jsonToXml(tmp);
							Document doc = XmlDataUtils.toW3CDocument(xmlStr);
							datrow.setRowData(doc);
							datrow.setDataFmt("xml");
						}
						datrow.setTableVersion("v2");
						datrow.setTableId(tableId);
						datrow.setDatDocument(datdoc);
						datrow.setCreator(createBy);
						datrow.setUpdateBy(createBy);
						datrow.setSortNum(i);
						Timestamp tsnow = new java.sql.Timestamp(System.currentTimeMillis());
						datrow.setCreateTime(tsnow);
						datrow.setUpdateTime(tsnow);

						datTableRows.add(datrow);
					}
				}
			}

			// The delete runs only after every row has been built, so a conversion failure above
			// leaves the stored rows unchanged.
			gdao.deleteByHql("delete from DatTableRow where tableId=? and datDocument=?", tableId, datdoc);
			gdao.save(datTableRows);

		} catch (Exception e) {
			LOG.error("保存动态表格数据的时候发生异常！", e);
			// Failures are logged and rethrown unchecked, wrapping a SmartformsException.
			throw new RuntimeException(new SmartformsException(e));
		}
	}

	/**
	 * 获取table数据，XML格式的数据行转换为Map并附带数据行ID，JSON格式的数据行直接转换为Map
	 * 
	 * @param documentId 数据文档Id
	 * @param tableId    表格ID
	 * @return
	 */
	public List<Map<String, Object>> getTableDatas(String documentId, String tableId) {
		// Unlike the four-argument overload, JSON rows are parsed by Jackson into plain Java maps
		// and lists, and each XML row map is tagged with its rowId.
		List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
		try {
			DatDocument datdoc = gdao.findById(DatDocument.class, documentId);
			if (datdoc == null) {
				LOG.warn("找不到数据文档，无法获取动态表格的数据！documentId=" + documentId);
				return datas;
			}
			List<DatTableRow> datTableRows = gdao.queryHQL("from DatTableRow where tableId=? and datDocument=?  order by sortNum",tableId, datdoc);
			if (datTableRows != null) {
				ObjectMapper mapper = new ObjectMapper();
				for (DatTableRow datTableRow : datTableRows) {
					String saveFmt = datTableRow.getDataFmt();
					saveFmt = StringUtils.isBlank(saveFmt) ? "xml" : saveFmt;  
					String rowId = datTableRow.getRowId();
					if ("json".equals(saveFmt)) {
						String jsonData = datTableRow.getRowJsonData();
						if (StringUtils.isNotBlank(jsonData)) {
							// Jackson returns a Map whose nested arrays and objects are Java lists
							// and maps.
							Map<String, Object> tmpMap = (Map) mapper.readValue(jsonData, Map.class);
							if (!tmpMap.isEmpty()) {
								datas.add(tmpMap);
							}
						}
					} else {
						// rowData是XML格式数据
						List<Map<String, Object>> rowDatas = convertDocumentToListData(datTableRow.getRowData());
						if (!rowDatas.isEmpty()) {
							for (Map<String, Object> dmap : rowDatas) {
								// The "__dytable_row_id" key lets a caller trace a map back to its
								// stored row, for example to pass it to deleteByRowId; JSON rows
								// get no such key.
								dmap.put("__dytable_row_id", rowId);
							}
							datas.addAll(rowDatas);
						}
					}
				}
			}
		} catch (Exception e) {
			LOG.error("获取动态表格数据发生异常！",e);
			new SmartformsException(e);
		}

		return datas;
	}

	/**
	 * 根据表ID删除从属于该表的数据行记录
	 * 
	 * @param tableId    表ID
	 * @param documentId 数据文档ID
	 */
	public void deleteByTableId(String tableId, String documentId) {
		// A missing document leaves the table's rows untouched and only logs a warning.
		DatDocument datdoc = gdao.findById(DatDocument.class, documentId);
		if (datdoc == null) {
			LOG.warn("找不到数据文档，不能删除动态表格的数据！documentId=" + documentId);
			return;
		}
		gdao.deleteByHql("delete from DatTableRow where tableId=? and datDocument=?", tableId, datdoc);
	}

	/**
	 * 根据标识，删除数据行记录
	 * 
	 * @param rowId 数据行ID
	 */
	public void deleteByRowId(String rowId) {
		// Deletes by id alone, without checking which document or table the row belongs to.
		gdao.deleteByHql("delete from DatTableRow where rowId=?", rowId);
	}

	/**
	 * 数据文档对象中获取表格数据，并转换为List集合<Map<String,Object>>，每行数据以Map<String,Object>的结构保存到List集合中
	 * 
	 * @param xmldoc
	 * @return
	 */
	public List<Map<String, Object>> convertDocumentToListData(org.w3c.dom.Document xmldoc) {
		// Each row element matched by //root/row becomes one map. A child with no item descendants
		// maps its name to its text, and a child with items maps to the texts of its direct
		// children. For example,
		// <row><name>A</name><tags><item>x</item><item>y</item></tags></row> gives {name="A",
		// tags=["x","y"]}. Same-named siblings overwrite each other, and a null document gives an
		// empty list.
		List<Map<String, Object>> resultDatas = new ArrayList<Map<String, Object>>();
		String xpathGetRows = "//root/row";
		String xpathGetItems = ".//item";
		if (xmldoc != null) {
			try {
				org.dom4j.Document dom4jDoc = XmlDataUtils.convertDom4jDoc(xmldoc);
				List<Element> rowlist = (List<Element>) dom4jDoc.selectNodes(xpathGetRows);
				for (Element rowElm : rowlist) {
					Map<String, Object> datamap = new HashMap<String, Object>();
					
					List<Element> fieldNodes = rowElm.elements();
					// 获取那些不是值数组的节点数据，非值数组指该节点域下没有item标签数据
					fieldNodes.stream().filter(field -> CollectionUtils.isEmpty(field.selectNodes(xpathGetItems)))
							.collect(Collectors.toList()).forEach(node -> {
								datamap.put(node.getName(), node.getText());
							});
					// 获取值数组的节点，在该节点下保存了多个item数据，如多选框，报表弹出选择框，项目部件弹出选择框
					fieldNodes.stream().filter(field -> !CollectionUtils.isEmpty(field.selectNodes(xpathGetItems)))
							.collect(Collectors.toList()).forEach(node -> {
								String nodeName = node.getName();
								// Values are taken from the direct child elements whatever their
								// names, even though the item test above looks at any depth.
								List<Element> items = node.elements();
								List<String> itemValues = new ArrayList<String>();
								items.forEach(itm -> {
									itemValues.add(itm.getText());
								});
								datamap.put(nodeName, itemValues);
							});
					resultDatas.add(datamap);
				}

			} catch (Exception ex) {
				// A conversion error is logged, and the maps built before it are still returned.
				LOG.error("动态表格行数据转换List数据集合失败！", ex);
			}
		}
		return resultDatas;
	}

	/**
	 * 批量保存表格行数据
	 * 
	 * @param rowJsonData 表格行数据，JSON格式数据
	 * @param documentId  关联文档ID
	 * @param tableId     动态表格ID
	 * @param currUserNum 当前用户的编号
	 * @return
	 */
	public int saveInBatch(String rowJsonData, String documentId, String tableId, String currUserNum)
			throws com.taldelor.smartforms.exceptions.SmartformsException {
		// Counts the rows converted; the count is reset to 0 when JSON or XML conversion fails.
		int rowCount = 0;
		if (StringUtils.isBlank(rowJsonData))
			return rowCount;
		if (StringUtils.isBlank(documentId))
			throw new com.taldelor.smartforms.exceptions.SmartformsException("没有指定表格数据的文档ID！");
		if (StringUtils.isBlank(tableId))
			throw new com.taldelor.smartforms.exceptions.SmartformsException("没有指定动态表格ID！");
		DatDocument datdoc = gdao.findById(DatDocument.class, documentId);
		if (datdoc == null)
			throw new com.taldelor.smartforms.exceptions.SmartformsException("没有找到数据文档，无法保存表格数据！documentId="+documentId);

		try {
			JSONObject jsoRoot = new JSONObject(rowJsonData);
			JSONArray jayRows = jsoRoot.optJSONArray("root");
			if (jayRows == null)
				throw new com.taldelor.smartforms.exceptions.SmartformsException("表格行数据没有提供root节点！");
			// An empty "root" array returns 0 before the delete, so, unlike createOrUpdateV2,
			// existing rows are kept.
			if (jayRows.length() <= 0)
				return rowCount;
			Timestamp tsnow = new java.sql.Timestamp(System.currentTimeMillis());
			JSONObject jsoRow;
			Object tmpval;
			List<DatTableRow> rowslist = new ArrayList<DatTableRow>();
			for (int i = 0; i < jayRows.length(); i++) {
				rowCount++;
				// Each array element must be a JSON object; otherwise getJSONObject throws a
				// JSONException, which is caught below.
				jsoRow = jayRows.getJSONObject(i);

				StringBuffer sbufXml = new StringBuffer();
				sbufXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				sbufXml.append("<root>");
				sbufXml.append("<row>");
				// JSON keys are used as element names unchanged, so a key that is not a valid XML
				// name makes parsing fail at toW3CDocument.
				for (String name : jsoRow.keySet()) {
					tmpval = jsoRow.opt(name);
					if (tmpval == null) {
						sbufXml.append("<").append(name).append(">").append("</").append(name).append(">");
						continue;
					}
					if (tmpval instanceof JSONArray) {
						JSONArray jayvalues = (JSONArray) tmpval;
						String items = "";
						for (int j = 0; j < jayvalues.length(); j++) {
							// 拆分值中的CDATA结束符，避免破坏XML结构
							items += "<item><![CDATA[" + jayvalues.optString(j, "").replace("]]>", "]]]]><![CDATA[>")
									+ "]]></item>";
						}
						sbufXml.append("<").append(name).append(">").append(items).append("</").append(name)
								.append(">");
					} else {
						sbufXml.append("<").append(name).append(">").append("<![CDATA[")
								.append(tmpval.toString().replace("]]>", "]]]]><![CDATA[>"))
								.append("]]>").append("</").append(name).append(">");
					}
				}
				sbufXml.append("</row>");
				sbufXml.append("</root>");
				DatTableRow dtrow = new DatTableRow();
				dtrow.setRowId(new StringBuilder("dyrowid:").append(UUID.randomUUID().toString()).toString());
				dtrow.setDatDocument(datdoc);
				dtrow.setTableId(tableId);
				// A parse failure here throws before the delete below, so the stored rows stay as
				// they were.
				dtrow.setRowData(XmlDataUtils.toW3CDocument(sbufXml.toString()));
				dtrow.setSortNum(i);
				dtrow.setCreateTime(tsnow);
				dtrow.setCreator(currUserNum);
				dtrow.setUpdateTime(tsnow);
				dtrow.setUpdateBy(currUserNum);
				dtrow.setDataFmt("xml");
				dtrow.setTableVersion("v2");

				rowslist.add(dtrow);
			}
			// 删除该表格的所有数据行
			String hql = "delete from DatTableRow where datDocument=? and tableId=?";
			gdao.deleteByHql(hql, datdoc, tableId);
			// 批量保存数据行
			if (!rowslist.isEmpty()) {
				gdao.save(rowslist);
			}
		} catch (JSONException jex) {
			LOG.error("动态表格行数据格式有误，无法转为JSONObject数据格式！", jex);
			// Malformed JSON yields 0 saved rows rather than an exception to the caller.
			rowCount = 0;
		} catch (ParserConfigurationException | SAXException | IOException e) {
			LOG.error("转换表格行数据XML对象时发生异常！", e);
			rowCount = 0;
		} 
		return rowCount;
	}
}
