/*
 * Converts form and table data between JSON, XML text, W3C DOM documents and dom4j documents, and
 * reads field values back out of the stored XML. Form documents are built as a root element
 * holding one child per field, each with datatype and vtype attributes and CDATA text in which
 * list values are joined by the marker ###@@@@###. Table rows use root, then row, then one child
 * per column, with item children for arrays. The two pick methods read these layouts back into
 * flat maps, turning list markers and items into ", "-joined text. The W3C and dom4j parsers here
 * switch off external entities and external DTD loading before parsing.
 */
package com.taldelor.smartforms.utils;

import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.DatTableRow;
import com.taldelor.smartforms.entity.DetFormField;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.json.JSONSerializer;
import net.sf.json.xml.XMLSerializer;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.util.CollectionUtils;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.DOMWriter;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <p>Description: W3C文档和XML文档互相转换的工具类。</p>
 *
 */
public class XmlDataUtils {
	
	private static final Logger LOG = LoggerFactory.getLogger(XmlDataUtils.class);
	/**
	 * 把XML文档对象转成字符串
	 * @param xmlDoc
	 * XML文档对象
	 * @return
	 * 字符串格式的XML文本内容
	 */
	public static String toString(org.w3c.dom.Document xmlDoc){
		// Returns an empty string for a null document and also when the transform fails, so
		// callers cannot tell an empty result from an error.
		String result = "";
		if(xmlDoc!=null){
			StringWriter strWtr = new StringWriter();
			StreamResult strResult = new StreamResult(strWtr);
			TransformerFactory tfac = TransformerFactory.newInstance();
			try {
				 Transformer t = tfac.newTransformer();
				 t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	             t.setOutputProperty(OutputKeys.INDENT, "yes");
	             t.setOutputProperty(OutputKeys.METHOD, "xml"); //xml, html, text
	            // Only the document element is transformed, so nodes outside it, such as comments
	            // or a doctype, do not appear in the text; the output is UTF-8 and indented.
	            t.transform(new DOMSource(xmlDoc.getDocumentElement()), strResult);
	            result = strResult.getWriter().toString();
			} catch (Exception e) {
				LOG.error("XML文档对象转换字符串失败！",e);
			}finally{
				try {
					// Closing a StringWriter does nothing to its buffer, so the result read above
					// stays valid.
					strWtr.close();
				} catch (IOException e) {
					LOG.error("字符串流关闭失败！",e);
				}
			}
		}
		return result;
	}
	
	/**
	 * 根据字符串格式的XML文本内容创建XML文档对象
	 * @param xmlData
	 * 字符串格式的XML文本内容
	 * @return
	 * XML文档对象
	 * @throws ParserConfigurationException
	 * 创建 W3C文档对象解析器工厂异常
	 * @throws SAXException
	 * 解析XML文档对象异常
	 * @throws IOException
	 * 解析过程I/O导致的异常
	 */
	public static Document toW3CDocument(String xmlData) throws ParserConfigurationException, SAXException, IOException{
		// Unlike xmlStrToXmlDoc, this parser lets parse and configuration errors reach the caller
		// instead of returning null.
		StringReader strReader = new StringReader(xmlData);
		InputSource is = new InputSource(strReader);
		DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
		//禁止加载外部实体和外部DTD
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder docBuilder=dbf.newDocumentBuilder();
		Document doc = docBuilder.parse(is);
		return doc;
	}
	
	/**
	 * 根据表单数据生成XML文档对象
	 * @param jsoData
	 * 表单数据
	 * @param fields
	 * 表单字段列表
	 * @param clearEmptyField
	 * 是否清楚空字段
	 * @return
	 * @throws ParserConfigurationException
	 * 创建 W3C文档对象解析器工厂异常
	 * @throws SAXException
	 * 解析XML文档对象异常
	 * @throws IOException
	 * 解析过程I/O导致的异常
	 */
	public static Document convertW3CDocument(JSONObject jsoData,List<DetFormField> fields,boolean clearEmptyField) throws ParserConfigurationException, SAXException, IOException{
		// Builds the whole document as text inside a root element and parses it at the end, so a
		// key or value that produces malformed XML surfaces as a SAXException from the final
		// parse.
		StringBuffer xmldata = new StringBuffer();
		//1.遍历JSON数据，将其转换为XML文本
		for(String key:jsoData.keySet()){
			// The return value is ignored; the call exists for its check, which throws a
			// DOMException when the key is not a legal XML element name.
			elementName(key);
			// Defaults used when no field matches the key: a plain text, single-valued field with
			// a comma separator.
			String fldType = "text";
			String fldMultiVal = "no";
			String fldSeparator = ",";
			// Field names are matched without regard to case, and the first match wins.
			for(DetFormField fld:fields){
				if(fld.getFieldName().equalsIgnoreCase(key)){
					fldType = fld.getFieldType();
					fldMultiVal = fld.getMultiValue();
					fldSeparator = fld.getMultiSeparator();
					break;
				}
			}
			Object obj = jsoData.get(key);
			if(obj instanceof JSONArray){
				JSONArray tmpjay = (JSONArray) obj;
				// A JSON array becomes a list element; its non-empty entries are written into one
				// CDATA section joined by ###@@@@###, for example ["a","b"] gives a###@@@@###b.
				xmldata.append("<"+key+" datatype=\""+fldType+"\" vtype=\"list\" separator=\""+fldSeparator+"\"><![CDATA[");
				for(int i=0;i<tmpjay.length();i++){
					String tmpval =  tmpjay.getString(i);
					if(!StringUtils.isEmpty(tmpval)){
						xmldata.append(cdataText(tmpval));
						if(i<(tmpjay.length() - 1)){
							xmldata.append("###@@@@###");
						}
					}
				}
				xmldata.append("]]></"+key+">");
			}else{
				String tmpval = obj.toString();
				// Blank text, including whitespace only, is stored as an empty value.
				tmpval = StringUtils.isBlank(tmpval)?"":tmpval;
				// A multi-valued field sent as a single string is split on its separator, which
				// Pattern.quote treats literally, so "a|b" with separator "|" becomes a###@@@@###b
				// rather than being read as a regex.
				if(fldMultiVal.equalsIgnoreCase("yes")){//把多值字段内容当成列表处理
					xmldata.append("<"+key+" datatype=\""+fldType+"\" vtype=\"list\" separator=\""+fldSeparator+"\"><![CDATA[");
					String[] tmpary = tmpval.split(Pattern.quote(fldSeparator));
					for(int i=0;i<tmpary.length;i++){
						if(StringUtils.isNotEmpty(tmpary[i])){
							xmldata.append(cdataText(tmpary[i]));
							if(i<(tmpary.length - 1)){
								xmldata.append("###@@@@###");
							}
						}
					}
					xmldata.append("]]></"+key+">");
				}else{
					xmldata.append("<"+key+" datatype=\""+fldType+"\" vtype=\"value\"><![CDATA["+cdataText(tmpval)+"]]></"+key+">");
				}
			}
		}
		//2.将用户没填写的表单字段于Xml文档中也设置成空值内容
		if(clearEmptyField){
			Map<String,String> fieldKeys = new HashMap<String,String>();
			for(DetFormField fld:fields){
				fieldKeys.put(fld.getFieldName(), fld.getFieldName());
			}
			for(String key:jsoData.keySet()){
				fieldKeys.remove(key);
			}
			for(Map.Entry<String,String> entry:fieldKeys.entrySet()){
				xmldata.append("<"+entry.getKey()+" datatype=\""+"text"+"\" vtype=\"value\"><![CDATA[]]></"+entry.getKey()+">");
			}
		}
		//3.转换XML文本为XML文档数据
		String xmlDataStr = "<root>"+xmldata.toString()+"</root>";
		Document doc = toW3CDocument(xmlDataStr);
		return doc;
	}
	
	/**
	 * json格式转化成xml表格数据
	 * @param jsonData
	 * json数据
	 * @return
	 * xml格式字符串
	 */
	public static String jsonToXml(com.alibaba.fastjson.JSONArray jsonData){
		// Produces root, then one row element per array entry, then one element per key; array
		// values become item children, and any other value, including null, is written through
		// String.valueOf.
		String xml="<root>";
		com.alibaba.fastjson.JSONObject rowData;
		int i = 0;
		for(i=0;i<jsonData.size();i++){
			rowData=jsonData.getJSONObject(i);
			xml+="<row>";
			for(Map.Entry<String,Object> entry:rowData.entrySet()){
				elementName(entry.getKey());
				Object data = rowData.getObject(entry.getKey(), Object.class);
				// Nested JSON arrays are flattened to their string form inside each item.
				if(data instanceof com.alibaba.fastjson.JSONArray){
					com.alibaba.fastjson.JSONArray dataArray = (com.alibaba.fastjson.JSONArray)data;
					xml+="<"+entry.getKey()+">";
					for(Object tmp:dataArray){
						xml+="<item><![CDATA[";
						xml+=cdataText(String.valueOf(tmp));
						xml+="]]></item>";
					}
					xml+="</"+entry.getKey()+">";
				}else{
					xml+="<"+entry.getKey()+"><![CDATA[";
					xml+=cdataText(String.valueOf(data));
					xml+="]]></"+entry.getKey()+">";
				}
			}
			xml+="</row>";
		}
		xml+="</root>";
		return xml;
	}
	
	
	/**
	 * json格式转化成xml文档数据
	 * @param jsonData
	 * json数据
	 * @return
	 * xml格式字符串
	 */
	public static String jsonToXml(com.alibaba.fastjson.JSONObject jsonData){
		// Same element layout as the array overload, but always with exactly one row.
		String xml="<root>";
		xml+="<row>";
		for(Map.Entry<String,Object> entry:jsonData.entrySet()){
			elementName(entry.getKey());
			Object data = jsonData.getObject(entry.getKey(), Object.class);
			if(data instanceof com.alibaba.fastjson.JSONArray){
				com.alibaba.fastjson.JSONArray dataArray = (com.alibaba.fastjson.JSONArray)data;
				xml+="<"+entry.getKey()+">";
				for(Object tmp:dataArray){
					xml+="<item><![CDATA[";
					xml+=cdataText(String.valueOf(tmp));
					xml+="]]></item>";
				}
				xml+="</"+entry.getKey()+">";
			}else{
				xml+="<"+entry.getKey()+"><![CDATA[";
				xml+=cdataText(String.valueOf(data));
				xml+="]]></"+entry.getKey()+">";
			}
		}
		xml+="</row>";
		xml+="</root>";
		return xml;
	}
	
	/**
	 * Splits any ]]> so it cannot end the CDATA section early: "a]]>b" becomes
	 * "a]]]]><![CDATA[>b", which a parser reads back as "a]]>b".
	 */
	private static String cdataText(String text){
		return text.replace("]]>", "]]]]><![CDATA[>");
	}

	/**
	 * Builds a throwaway document only to let createElement validate the name; the name is
	 * returned unchanged.
	 */
	private static String elementName(String name){
		try {
			DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement(name);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		return name;
	}

	/**
	 * Description: xml字符串转xml文档
	 */
	public static Document xmlStrToXmlDoc(String xmlStr){
		try {
			StringReader sr = new StringReader(xmlStr); 
			InputSource is = new InputSource(sr);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
			//禁止加载外部实体和外部DTD
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document XmlDoc = builder.parse(is);
			return XmlDoc;
		} catch (Exception e) {
			// Any parse or configuration failure yields null instead of an exception.
			return null;
		}
	}

	
	/**
	 * 根据XPath路径获取XML数据节点内容
	 * @param xml
	 * XML数据
	 * @param xpath
	 * XML数据节点路径
	 * @param cheackParentXmlContains
	 *            数据节点父格式字符串校验（父格式没有该字符串则不返回该数据节点）
	 * @return
	 */
	public static List<Element> getXmlElementByPath(String xml, String xpath, String... cheackParentXmlContains) {
		// Returns the matching elements in document order, or whatever was collected before an
		// exception, which is logged rather than thrown.
		List<Element> list = new LinkedList<Element>();
		try {
			byte[] byteArray = xml.getBytes("UTF-8");
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArray);
			SAXReader saxReader = new SAXReader();
			//禁止加载外部实体和外部DTD
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			org.dom4j.Document doc = saxReader.read(byteArrayInputStream);
			Iterator<Object> iterator = doc.selectNodes(xpath).iterator();
			while (iterator.hasNext()) {
				boolean isAddList = true;
				// The cast assumes the XPath selects elements; any other node type throws and ends
				// the scan through the catch below.
				Element element = (Element) iterator.next();
				Element parentElement = element.getParent();
				// The parent's full serialized XML, including its other children, is what the
				// check strings are searched in.
				String parentElementStr = parentElement.asXML();
				for (int i = 0; i < cheackParentXmlContains.length; i++) {
					// Every check string must be found, and at an index greater than zero, for the
					// element to be kept; with no check strings every selected element is kept.
					if (!(parentElementStr.indexOf(cheackParentXmlContains[i]) > 0)) {
						isAddList = false;
						break;
					}
				}
				if (isAddList) {
					list.add(element);
				}
			}
		} catch (Exception e) {
			LOG.error("获取XML节点数据时发生异常！\r\n" + "xml=" + xml + "\r\n" + "xpath=" + xpath + "\r\n", e);
		}
		return list;
	}
	
	/**
	 * 将W3C文档对象转化成dom4j文档对象
	 * @param w3cDoc
	 * W3C文档对象
	 * @return
	 * dom4j文档对象
	 */
	public static org.dom4j.Document convertDom4jDoc(org.w3c.dom.Document w3cDoc){
		// Returns null when given null, which pickFieldInDocumentData and pickFieldInTableData
		// rely on to skip field extraction.
		org.dom4j.Document dom4jDoc = null;
		if(w3cDoc!=null){
			org.dom4j.io.DOMReader xmlReader = new org.dom4j.io.DOMReader();
			dom4jDoc = xmlReader.read(w3cDoc);
		}
		return dom4jDoc;
	}
	/**
	 * 根据审批人列表创建自定的默认审批人集合XML数据对象类型A
	 * @param empOwners
	 * 审批人列表
	 * @return
	 */
	public static org.w3c.dom.Document createDefaultOwnersByTypeA(List<OrgEmployee> empOwners){
		// Builds defaultowners with type="A" and one user element per employee, holding the
		// nickname in a name attribute and the employee number as text; returns null if building
		// or conversion fails.
		org.w3c.dom.Document w3cdoc = null;
		try {
			org.dom4j.Document doc = org.dom4j.DocumentHelper.createDocument();
			org.dom4j.Element root = doc.addElement("defaultowners");
			root.addAttribute("type", "A");
			for(OrgEmployee orgemp:empOwners){
				org.dom4j.Element userElm = root.addElement("user");
				userElm.addAttribute("name", orgemp.getNickName());
				userElm.setText(orgemp.getEmpNum());
			}
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setEncoding("utf-8");
			// Calls the dom4j overload, not the JSON form-data overload of the same name.
			w3cdoc = XmlDataUtils.convertW3CDocument(doc);
		} catch (Exception ex) {
			LOG.error("动态构建环节的固定办理人员失败！",ex);
		}
		return w3cdoc;
	}
	
	/**
	 * 将 dom4j文档转成W3C文档对象
	 * @param doc
	 * dom4j文档
	 * @return
	 * W3C文档对象
	 */
	public static org.w3c.dom.Document convertW3CDocument(org.dom4j.Document doc){
		// Returns null when DOMWriter reports a DocumentException; the error is only logged.
		org.w3c.dom.Document w3cdoc = null;
		DOMWriter d4Writer = new DOMWriter();
		try {
			w3cdoc = d4Writer.write(doc);
		} catch (DocumentException ex) {
			LOG.error("dom4j文档转换为W3C文档失败！",ex);
		}
		return w3cdoc;
	}
	/**
	 * 判断表单数据XML文档是否有根节点“root”
	 * @param datdoc
	 * 表单内容数据
	 * @return
	 */
	public static boolean hasRoot(DatDocument datdoc){
		// True only when the stored document exists and its document element is named exactly
		// "root", the layout produced by convertW3CDocument.
		boolean result = false;
		if(datdoc!=null&&datdoc.getDocumentData()!=null){
			org.w3c.dom.Element root = datdoc.getDocumentData().getDocumentElement();
			if(root!=null&&"root".equals(root.getNodeName())){
				result = true;
			}
		}
		return result;
	}
	
	
	public static com.alibaba.fastjson.JSONObject xmlToJson(String xml){
          //将读取到的xml转换成json格式
          org.json.JSONObject xmlJSONObj = org.json.XML.toJSONObject(xml);
          // Converts via org.json, then re-parses the JSON text with fastjson; the cast assumes
          // the top level is an object.
          com.alibaba.fastjson.JSONObject jsono = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSON.parse(xmlJSONObj.toString());
          return jsono;
    }
	
	/**
	 * json  转 xml
	 * @param jsonString
	 * @return
	 */
	public static String json2xml(String jsonString) {
		// Delegates to json-lib, so element naming follows that library's defaults.
		XMLSerializer xmlSerializer = new XMLSerializer();
		return xmlSerializer.write(JSONSerializer.toJSON(jsonString)) ;
	}
	 /**
	  * xml 转json
	 * @param xml
	 * @return
	 */
	public static String xml2JSON(String xml){
	        // Parses with json-lib and returns the resulting JSON as text.
	        XMLSerializer xmlSerializer = new XMLSerializer();
	        return (xmlSerializer.read(xml)).toString();
	 }
	
	/**
	 * 从表单数据中提取字段内容
	 * @param datdoc           表单实例数据
	 * @param formFields  表单字段列表
	 * @return
	 */
	public static Map<String,Object> pickFieldInDocumentData(DatDocument datdoc,Set<String> formFields){
	    // The identity keys documentId, appId and formName share the map with field names, so a
	    // field with one of those names overwrites them.
	    Map<String,Object> resultMap = new HashMap<String, Object>();
	    resultMap.put("documentId", datdoc.getDocumentId());
	    resultMap.put("appId", datdoc.getDatApplication().getAppId());
        resultMap.put("formName", datdoc.getFormName());
	    org.dom4j.Document xmldoc = convertDom4jDoc(datdoc.getDocumentData());
	    if(xmldoc!=null){
	    	 for(String fdname:formFields){
	    	     // Reads fields at /root/name, the layout written by convertW3CDocument, so a
	    	     // field name must be a valid XPath step.
	    	     Node fdnode = xmldoc.selectSingleNode("/root/"+fdname);
	    	     if(fdnode!=null){
	    	    	   String nodetxt = fdnode.getText();
	    	     	   nodetxt = StringUtils.isNotBlank(nodetxt)?nodetxt:"";
	    	     	   // Turns the list marker into readable text, for example a###@@@@###b
	    	     	   // becomes "a, b".
	    	     	   nodetxt = (nodetxt.indexOf("###@@@@###")>=0)?nodetxt.replace("###@@@@###", ", "):nodetxt;
	    	          resultMap.put(fdname, nodetxt);
	    	     }else{
	    	           // A field absent from the document is still reported, as an empty string.
	    	           resultMap.put(fdname, "");
	    	     }
	          }
	    }
	    return resultMap;
	}
	
	/**
	 * 从表格数据中提取字段内容
	 * @param tableRow
	 *            表格实例数据
	 * @param tabfields
	 *            表格字段列表
	 * @return
	 */
	public static Map<String, Object> pickFieldInTableData(DatTableRow tableRow, Set<String> tabfields) {
		// Keys are prefixed with the table id, for example table t1 and field qty give t1_qty;
		// fields missing from the row are left out of the map.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String tableId = tableRow.getTableId();
		resultMap.put("tableId", tableId);
		org.dom4j.Document xmldoc = convertDom4jDoc(tableRow.getRowData());
		if (xmldoc != null) {
			for (String fdname : tabfields) {
				// Reads only the first row, matching the single-row layout from the JSONObject
				// overload of jsonToXml.
				Node fdnode = xmldoc.selectSingleNode("/root/row/" + fdname);
				if (fdnode != null) {
					// Items anywhere below the field are joined with ", "; without items the
					// field's own text is used.
					List<Node> items = fdnode.selectNodes(".//item");
					if (!CollectionUtils.isEmpty(items)) {
						String itemval = "";
						for (int i = 0; i < items.size(); i++) {
							itemval += items.get(i).getText();
							if (i < (items.size() - 1)) {
								itemval += ", ";
							}
						}
						resultMap.put(tableId + "_" + fdname, itemval);
					} else {
						resultMap.put(tableId + "_" + fdname, fdnode.getText());
					}
				}
			}
		}
		return resultMap;
	}
	
	/**
	 * 将XML文档对象的<code>root</code>节点下的单值数据转MAP对象
	 * @param xmldoc
	 * @return
	 */
	public static Map<String,Object> xmldocToMap(org.w3c.dom.Document xmldoc){
		// Serializes the document to text and converts it with org.json, which represents an
		// element that has attributes as an object with its text under "content".
		Map<String,Object> datamap = new HashMap<String, Object>();
		if(xmldoc!=null){
			String xmldata = toString(xmldoc);
			JSONObject jsodata = XML.toJSONObject(xmldata);
			JSONObject jsoDataRoot = jsodata.optJSONObject("root");
			if(jsoDataRoot!=null){
				for(String key:jsoDataRoot.keySet()){
					if(StringUtils.isNotBlank(key)){
						// Fields written by convertW3CDocument carry datatype and vtype
						// attributes, so they arrive as objects; a missing content entry, as with
						// an empty CDATA, gives "".
						JSONObject jsoTmp = jsoDataRoot.optJSONObject(key);
						String val = "";
						if(jsoTmp!=null){
							val = jsoTmp.optString("content", "");
						}else{
							// An element without attributes arrives as a plain value and is read
							// directly as a string.
							val = jsoDataRoot.optString(key, "");
						}
						datamap.put(key, val);
					}
				}
			}
		}
		return datamap;
	}
}
