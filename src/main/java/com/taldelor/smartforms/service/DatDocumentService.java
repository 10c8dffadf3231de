/*
 * Stores and queries form data documents whose field values live in a W3C XML DOM on each
 * DatDocument. The write methods (create, update with optional save-as, createCopy, createFast,
 * setDocumentValue, deleteDocument) persist through the inherited gdao. When the form is a
 * standalone ("y") form, they also mirror the fields into an "AF_<appName>_<formName>" table with
 * hand-built JDBC SQL, and they store dynamic-table data through DatTableRowService. The search
 * methods build HQL or SQL limited by document rights, then flatten each document and its table
 * rows into maps for the caller. User identity comes from the Shiro session attributes
 * "_currUserNum" and "_currUserDeptNum", except in deleteDocument. Several writers flush and then
 * clear the Hibernate session, so entities loaded before that point are detached afterwards.
 */
package com.taldelor.smartforms.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.taldelor.smartforms.dao.DatDeletedDocumentDao;
import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DatDeletedDocument;
import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.DatDocumentRight;
import com.taldelor.smartforms.entity.DatTableRow;
import com.taldelor.smartforms.entity.DetFormBizPanel;
import com.taldelor.smartforms.entity.DetFormDefine;
import com.taldelor.smartforms.entity.DetFormField;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.exentity.FormDocSearchTagVO;
import com.taldelor.smartforms.extproperty.IFormDocQueryEngine;
import com.taldelor.smartforms.extproperty.IFormDocSearchResultFilter;
import com.taldelor.smartforms.service.bpm.BpmActivityMetaService;
import com.taldelor.smartforms.taglib.FormDocSearchConditionTag;
import com.taldelor.smartforms.taglib.FormDocumentSearchTag;
import com.taldelor.smartforms.utils.DatDocumentUtil;
import com.taldelor.smartforms.utils.DateFmtUtils;
import com.taldelor.smartforms.utils.XmlDataUtils;
import com.taldelor.smartforms.webload.WebRequestArgsFilter;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.hibernate.Query;
import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * 数据文档的服务实现类
 * 
 */
@Service("datDocumentService")
public class DatDocumentService extends BaseDataService {
	
	/**
	 * 日志
	 */
	final private static Logger LOG = LoggerFactory.getLogger(DatDocumentService.class);
	
	/**
	 * Used only by deleteDocument to write one DatDeletedDocument backup for each removed
	 * document.
	 */
	@Autowired
	private DatDeletedDocumentDao datDeletedDocumentDao;
	
	/**
	 * Used by setDocumentValue to load the form's field definitions before rebuilding the XML.
	 */
	@Autowired
	private DetFormFieldService detFormFieldService;
	
	@Autowired
	private DetFormDefineService detFormDefineService;
	
	/**
	 * Used by getBaseInfo to turn creator and updater numbers into nicknames.
	 */
	@Autowired
	private OrgEmployeeService orgEmployeeService;
	
	@Autowired
	private DatDocumentRightService datDocumentRightService;
	
	/**
	 * Receives the v1 and v2 dynamic-table data from create and update.
	 */
	@Autowired
	private DatTableRowService datTableRowService;
	
	/**
	 * Runs "GroovyScript…" query engines and row filters for advsearchFormDocument.
	 */
	@Autowired
	private GroovyEngineService groovyEngineService;
	
	/**
	 * Used with bpmActivityMetaService by dataBizPanel to decide which panels are hidden for a
	 * task.
	 */
	@Autowired
	private DetFormBizPanelService detFormBizPanelService;

	@Autowired
	private BpmActivityMetaService bpmActivityMetaService;
	
   /**
	* 获取当前登录用户ID
	* @return 当前登录用户ID
	*/	
	public String getCurrentUserId()
	{
		// An exception while reading the session leaves the result as the empty string.
		String userId = "";
		try
		{
		   Session session = SecurityUtils.getSubject().getSession();
		   // Appending "" means a missing attribute gives the text "null", not a Java null; only
		   // an exception yields "".
		   userId = session.getAttribute("_currUserNum") +"";
		}
		catch(Exception e)
		{
			LOG.error("获取当前登录用户id异常:", e);
		}
		return userId;
	}

   /**
	* 获取当前登录用户所在的部门ID，也可能因为异常出错无法获取而返回无意义的空字符串
	* @return 登录用户所在的部门ID
	*/	
	public String getCurrentUserDeptId()
	{
		String deptId = "";
		try
		{
		   Session session = SecurityUtils.getSubject().getSession();
		   // Same conversion as the user id: a missing attribute gives "null", and only a failure
		   // leaves "".
		   deptId = session.getAttribute("_currUserDeptNum") +"";
		}
		catch(Exception e)
		{
			LOG.error("获取当前登录用户部门id异常:", e);
		}
		return deptId;
	}	
	
	
	/**
	 * 根据应用ID，查找返回此应用库下的所有数据文档记录
	 * @param datAppId 应用ID
	 * @return 返回此应用库下的所有数据文档记录
	 */
	public List<DatDocument> getAllDocument(String datAppId)
	{
		// A transient DatApplication with only its id set serves as the query parameter, so the
		// association is matched by identifier without loading the application.
		DatApplication datapp = new DatApplication();
		datapp.setAppId(datAppId);
		String hql = "from DatDocument where datApplication=? order by updateTime";
		List<DatDocument> docList = gdao.queryHQL(hql, datapp);
		// An empty result only logs a warning; the caller still receives the empty list.
		if(docList.isEmpty())
		{
			LOG.warn("在应用库中没有文档！");
		}
		return docList;
	}
	
	/**
	 * 根据应用ID和表单名称，查找返回此表单对应的数据文档记录
	 * @param datAppId 应用ID
	 * @param formName 表单名称
	 * @return 返回此表单对应的数据文档记录
	 */
	public List<DatDocument> getDocumentByAppIdAndFormName(String datAppId, String formName)
	{
		DatApplication datapp = new DatApplication();
		datapp.setAppId(datAppId);
		// Newest documents come first here, while getAllDocument sorts by updateTime in ascending
		// order.
		String hql = "from DatDocument where datApplication=? and formName=? order by createTime desc";
		List<DatDocument> docList = gdao.queryHQL(hql, datapp, formName);
		if(docList.isEmpty())
		{
			LOG.warn("在应用库中没有文档！");
		}
		return docList;
	}
	
	
	/**
	 * 
	 * 加载返回数据文档对象
	 * @param documentId 文档对象ID
	 * @return 返回数据文档对象
	 */
	public DatDocument load(String documentId)
	{
		DatDocument doc = null;
		// A blank id skips the database and returns null, the same as an id with no row, so only
		// the log tells the two cases apart.
		if(StringUtils.isNotBlank(documentId))
		{
			doc = gdao.findById(DatDocument.class, documentId);
			if(doc == null)
			{
				LOG.warn("找不到文档对象！documentId: "+documentId);
			}
		}
		
		return doc;
	}

	/**
	 * 数据文档新增服务
	 * @param doc 文档的JavaBean对象
	 * @param formId 文档表单对象ID
	 * @param fields 表单字段的设计数据
	 * @param jsoParams 文档的数据
	 * @param appName 数据应用库的名字
	 * @param formName 数据表单的名字
	 * @param aloneForm 是否传统表单
	 * @param dynTableIds 动态表格ID列表
	 * @param parameters 表单列表数据的JSON数组
	 * @param dynTabV2Data 规则表格v2的数据，key是tableId，value是行的数据串
     * @param dynTabV2SaveFmt 规则表格v2的数据存取格式，key是tableId，value是行的格式，例如json、xml
	 * @return 文档的JavaBean对象
	 * @throws Exception 调用此方法发生异常，向上层抛出异常
	 */
	public DatDocument create(DatDocument doc, String formId, List<DetFormField> fields, JSONObject jsoParams, String appName, String formName, String aloneForm, Set<String> dynTableIds, MultiValueMap<String, String> parameters, Map<String, String> dynTabV2Data, Map<String, String> dynTabV2SaveFmt) throws Exception
	{
		   // Any parent document id the caller set is cleared on creation.
		   doc.setParentDocumentId("");
		
		   // One timestamp feeds both fields, so a new document's create and update times are
		   // equal.
		   Timestamp tsnow = new Timestamp(new java.util.Date().getTime()); //当前时间
		   doc.setCreateTime(tsnow);//创建时间
		   doc.setUpdateTime(tsnow); //更新时间
		   
		   //设置创建者和修改者信息
		   Session session = SecurityUtils.getSubject().getSession();
		   String curUserNum = "";
		   // A creator preset by the caller takes priority over the session user; the same number
		   // is used later as creator of every table row written below.
		   if(StringUtils.isNotBlank(doc.getCreator()))
		   {
			   curUserNum = doc.getCreator();
		   }
		   else
		   {
			   curUserNum = (String)session.getAttribute("_currUserNum");
		   }
		   doc.setCreator(curUserNum);
		   doc.setUpdateBy(curUserNum);
		   
		   //设置读写权限控制
		   doc.setReadRightPassOn("off");
		   doc.setWriteRightPassOn("off"); 
		   
		   // The flush sends the insert now, so the document row exists before the raw JDBC insert
		   // into the AF table and before table rows that reference it. The clear detaches doc, so
		   // later setter calls on it are no longer tracked.
		   gdao.save(doc);
		   gdao.getSession().flush(); //执行insert插入的SQL语句
		   gdao.getSession().clear();//清空level 1的cache
	
		   //传统表单的数据同步
		   if("y".equalsIgnoreCase(aloneForm))
		   {
				// For example, app "crm" and form "order" give the table name "AF_crm_order".
				String formTableName = "AF_"+appName+"_"+formName;
				    
				//插入数据
				insertAfData(doc.getDatApplication().getAppId(),  doc.getDocumentId(), formTableName, formId, fields, jsoParams);
		   }
	   		   
		   //动态表格v1的数据
		   if(dynTableIds != null && parameters != null)
		   {
               // Each key carries the "__dynamicTable__" marker, which is stripped to get the
               // table id; for example "__dynamicTable__items" becomes "items".
               for(String key: dynTableIds)
            	   
               {
                   String tableId = key.replaceAll("__dynamicTable__", "");
                   // Only the first submitted value is used; a blank value skips that table, so
                   // this method writes nothing for it.
                   String jsTableData = parameters.getFirst(key);
                   if(StringUtils.isNotBlank(jsTableData))
                   {
                       /**
                        * 去掉客户端临时保存的数据内容中的__dytable_row_id，例如：
                        * [{"itemIdx":"1","itemName":"2222","__dytable_row_id":"5d3ab2ddce53047a27126e9de4b95e85","itemQty":"0"},{"itemIdx":"2","itemName":"","__dytable_row_id":"b40849081c5818ee696d1c2f3a01d3a5","itemQty":"0"}]
                        */
                       JSONArray tmpJaryData = JSON.parseArray(jsTableData);
                       // The client-side row id is removed from each row object before storage, so
                       // it never reaches the stored XML.
                       for (int i = 0; i < tmpJaryData.size(); i++)
                       {
                           com.alibaba.fastjson.JSONObject tmpJso = tmpJaryData.getJSONObject(i);
                           if (tmpJso.containsKey("__dytable_row_id"))
                           {
                               tmpJso.remove("__dytable_row_id");
                           }
                       }

                       // The whole JSON array becomes one XML document that is stored as a single
                       // DatTableRow, with sortNum 0, for that table.
                       String xmlStr = XmlDataUtils.jsonToXml(tmpJaryData);
                       Document xmldoc =XmlDataUtils.toW3CDocument(xmlStr);
                       DatTableRow datrow = new DatTableRow();
                       datrow.setRowData(xmldoc);
                       datrow.setTableId(tableId);
                       datrow.setDatDocument(doc);

                       datrow.setCreator(curUserNum);
                       datrow.setUpdateBy(curUserNum);
                       datrow.setSortNum(0);
                       datTableRowService.createOrUpdateV1(datrow);
                   }
               }
		   }
		   
           //规则表格v2的数据
           if(dynTabV2Data != null && dynTabV2SaveFmt != null)
           {
        	   // Each entry maps a table id to its serialized rows; the storage format is looked
        	   // up under the same key in dynTabV2SaveFmt.
        	   Iterator<Map.Entry<String, String>>  ite = dynTabV2Data.entrySet().iterator();
        	   while(ite.hasNext())
               {
                   Map.Entry<String, String>  entry = ite.next();
                   String saveFmt = dynTabV2SaveFmt.get(entry.getKey());
                   // A missing or blank format falls back to "xml"; for example {"t1":"json"}
                   // keeps json for t1, and t2 with no entry uses xml.
                   saveFmt = StringUtils.isBlank(saveFmt)?"xml":saveFmt; //缺省使用xml格式
                   datTableRowService.createOrUpdateV2(entry.getValue(), doc.getDocumentId(), entry.getKey(), curUserNum, saveFmt);
               }
           }
           return doc;
	}

	/**
	 * 数据文档修改服务，可能由保存按钮上_docsaveas=1引起的文档新增（另存为）
	 * @param doc 文档的JavaBean对象
	 * @param formId 文档表单对象ID
	 * @param fields 表单字段的设计数据
	 * @param jsoParams 文档的数据
	 * @param appName 数据应用库的名字
	 * @param formName 数据表单的名字
	 * @param aloneForm 是否传统表单
	 * @param dynTableIds 动态表格ID列表
	 * @param parameters 表单列表数据的JSON数组
	 * @param dynTabV2Data 规则表格v2的数据，key是tableId，value是行的数据串
     * @param dynTabV2SaveFmt 规则表格v2的数据存取格式，key是tableId，value是行的格式，例如json、xml
	 * @return 文档的JavaBean对象
	 * @throws Exception 调用此方法发生异常，向上层抛出异常
	 */
	public DatDocument update(DatDocument doc, String formId, List<DetFormField> fields, JSONObject jsoParams, String appName, String formName, String aloneForm, Set<String> dynTableIds, MultiValueMap<String, String> parameters, Map<String, String> dynTabV2Data, Map<String, String> dynTabV2SaveFmt)  throws Exception
	{
		 DatDocument copydoc = null; //另存为的文档对象 
		 // Unlike create, parameters, dynTableIds and dynTabV2Data are used without null checks,
		 // so all three must be non-null; "_docsaveas" equal to "1" turns the update into save-as.
		 String  saveAs=parameters.getFirst("_docsaveas");
		 // The stored document is reloaded; from the incoming doc only the id, the XML data and
		 // updateBy are used.
		 DatDocument dbdoc = gdao.findById(DatDocument.class, doc.getDocumentId());
		 if(dbdoc != null)
		 {

			 Document dbXmlDoc = dbdoc.getDocumentData();
			 Document updXmlDoc = doc.getDocumentData();
			 
			 //用dom4j的XPath查找更新数据中是否已有该元素
			 org.dom4j.Document dom4jUpdDoc = XmlDataUtils.convertDom4jDoc(updXmlDoc);
			 Element rootEl = dbXmlDoc.getDocumentElement();
			 String rootName = rootEl.getNodeName();
			 NodeList dbNodes = rootEl.getChildNodes();
			 // Merges the stored fields into the submitted XML. For example, stored
			 // <a>1</a><b>2</b> with submitted <a>5</a> gives <a>5</a><b>2</b>, so fields the form
			 // did not send keep their stored values.
			 for(int i=0;i<dbNodes.getLength();i++)
			 {
				 Node inode = dbNodes.item(i);
				 // Type 1 is an element node; whitespace text between the field elements is
				 // ignored.
				 if(inode.getNodeType() == 1)
				 {
					 String inodeName = inode.getNodeName();
					 String icontent ="";
					 NodeList isubNodes = inode.getChildNodes();
					 for(int ix=0;ix<isubNodes.getLength(); ix++)
					 {
						 Node ixnode = isubNodes.item(ix);
						 // Types 3 and 4 are text and CDATA nodes; if an element has several, the
						 // last one's content wins.
						 if(ixnode.getNodeType() == 3)
						 {
							 icontent = ixnode.getNodeValue();
						 }
						 else if(ixnode.getNodeType() == 4)
						 {
							 CDATASection cdataNode = (CDATASection) ixnode;
							 if(cdataNode!= null)
							 {
								icontent = cdataNode.getData(); 
							 }
						 }
					 }
					 // The path uses the stored root's name, so if the submitted root has a
					 // different name, nothing matches and every stored field is appended.
					 String findPath = "/"+rootName+"/"+inodeName;
					 List  nodes = dom4jUpdDoc.selectNodes(findPath);
					 if(nodes.isEmpty())
					 {
						 //更新数据中没有的元素，从数据库中的文档数据补上
						 Element newEl = updXmlDoc.createElement(inodeName);
						 // CDATA content is copied back as a plain text node, and the stored
						 // element's attributes (such as vtype) are copied with it.
						 Text text = updXmlDoc.createTextNode(icontent);
						 newEl.appendChild(text);
						 //复制元素的属性
						 NamedNodeMap attrs = inode.getAttributes();
						 for(int x = 0; x< attrs.getLength(); x++)
						 {
							 Attr att = (Attr) attrs.item(x);
							 newEl.setAttribute(att.getNodeName(), att.getNodeValue()); 
						 }
	   
						 updXmlDoc.getDocumentElement().appendChild(newEl);
					 }
				 }
			 }
			 
			 // The merged XML is put on dbdoc first so that save-as copies it through
			 // copyProperties below.
			 dbdoc.setDocumentData(updXmlDoc);
			 Timestamp tsnow = new Timestamp(System.currentTimeMillis()); //当前时间
			   
			 //设置创建者和修改者信息
			 Session session = SecurityUtils.getSubject().getSession();
			 String curUserNum = "";
			 // An updateBy value supplied by the caller takes priority over the session user, for
			 // both the document and its table rows.
			 if(StringUtils.isNotBlank(doc.getUpdateBy()))
			 {
				 curUserNum = doc.getUpdateBy();
			 }
			 else
			 {
				 curUserNum = (String)session.getAttribute("_currUserNum");
			 }
			 if("1".equals(saveAs)){
				 copydoc = new DatDocument();
				 // The id and the rights and table-row collections are excluded so the copy shares
				 // no child records with the original. Unlike createCopy, no rights or rows are
				 // copied here; only the table data submitted in this request is written for the
				 // copy.
				 BeanUtils.copyProperties(dbdoc, copydoc, new String[] {"documentId","datDocumentRights","datTableRows"});
				 String docUid =  "docid"+":"+UUID.randomUUID().toString();
				 copydoc.setDocumentId(docUid);
				 copydoc.setCreateTime(tsnow);
				 copydoc.setCreator(curUserNum);
				 copydoc.setUpdateTime(tsnow);
				 copydoc.setUpdateBy(curUserNum);
				 gdao.save(copydoc);
			 }else{
				 dbdoc.setUpdateTime(tsnow);//更新时间
				 dbdoc.setUpdateBy(curUserNum);
				 gdao.update(dbdoc);
			 }
			 
			 // The flush runs the insert or update before the JDBC statement on the AF table; the
			 // clear then detaches both dbdoc and copydoc.
			 gdao.getSession().flush(); //执行SQL语句
			 gdao.getSession().clear();//清空level 1的cache
			 
			   //传统表单的数据同步
			 if("y".equalsIgnoreCase(aloneForm))
			 {
				 String formTableName = "AF_"+appName+"_"+formName;
				 // On save-as, the AF data is written under the copy's document id; otherwise
				 // under the stored document's id.
				 if("1".equals(saveAs) && copydoc != null)
				 {
					 updateAfData(copydoc.getDatApplication().getAppId(),  copydoc.getDocumentId(), formTableName, formId, fields, jsoParams);	 
				 }else{
					 updateAfData(dbdoc.getDatApplication().getAppId(),  dbdoc.getDocumentId(), formTableName, formId, fields, jsoParams);
				 }
				 
			 }
			 for(String key: dynTableIds)
			 {
				 // Same v1 handling as in create: marker removed, client row ids stripped, and the
				 // whole array stored as one XML row with sortNum 0.
				 String tableId = key.replaceAll("__dynamicTable__", "");
				 String jsTableData = parameters.getFirst(key);
				 if(StringUtils.isNotBlank(jsTableData))
				 {
					 
					 /**
					  * 去掉客户端临时保存的数据内容中的__dytable_row_id，例如：
					  * [{"itemIdx":"1","itemName":"2222","__dytable_row_id":"5d3ab2ddce53047a27126e9de4b95e85","itemQty":"0"},{"itemIdx":"2","itemName":"","__dytable_row_id":"b40849081c5818ee696d1c2f3a01d3a5","itemQty":"0"}]
					  */
					JSONArray tmpJaryData = JSON.parseArray(jsTableData);
					for(int i=0; i < tmpJaryData.size(); i++)
					{
   					   com.alibaba.fastjson.JSONObject tmpJso = tmpJaryData.getJSONObject(i);
   					   if(tmpJso.containsKey("__dytable_row_id"))
   					   {
   						   tmpJso.remove("__dytable_row_id");
   					   }
					}
					 
					 String xmlStr = "";
					 xmlStr = XmlDataUtils.jsonToXml(tmpJaryData);
    				 Document xmldoc =XmlDataUtils.toW3CDocument(xmlStr);
     				 DatTableRow datrow = new DatTableRow();
     				 datrow.setRowData(xmldoc);
     				 datrow.setTableId(tableId);
     				 // Rows belong to the copy on save-as, so the original's table data stays as
     				 // it was.
     				 if("1".equals(saveAs) && copydoc != null)
					 {
     				   	 datrow.setDatDocument(copydoc);
					 }else{
						 datrow.setDatDocument(dbdoc);
					 }
     				 
     				 datrow.setCreator(curUserNum);
     				 datrow.setUpdateBy(curUserNum);
     				 datrow.setSortNum(0);      
     				  
     				 datTableRowService.createOrUpdateV1(datrow);
				 }
			 }
			 // The v2 rows are keyed by the same document that received the v1 rows.
			 String tableDocId = "";
			 if("1".equals(saveAs) && copydoc != null){
				 tableDocId = copydoc.getDocumentId(); 
             }else{
            	 tableDocId = dbdoc.getDocumentId();
             } 
			 
			 Iterator<Map.Entry<String, String>>  ite = dynTabV2Data.entrySet().iterator();
        	 while(ite.hasNext())
             {
                 Map.Entry<String, String>  entry = ite.next();
                 String saveFmt = dynTabV2SaveFmt.get(entry.getKey());
                 saveFmt = StringUtils.isBlank(saveFmt)?"xml":saveFmt; //缺省使用xml格式
                 datTableRowService.createOrUpdateV2(entry.getValue(), tableDocId, entry.getKey(), curUserNum, saveFmt);
             }
		 }
		 else
		 {
			 LOG.warn("找不到文档对象，无法更新！");
		 }
		 // Returns null when the id has no stored document; otherwise returns the copy on save-as
		 // or the detached stored document.
		 return "1".equals(saveAs)&& copydoc != null ? copydoc : dbdoc; //另存为时返回新的文档对象
	}

	/**
	 * 删除指定的数据文档，并写入被删除的文档备份记录
	 * @param documentIds 数据文档ID数组
	 * @param retmsg 返回的字符串
	 */
	public void deleteDocument(String[] documentIds, StringBuilder retmsg)
	{
		// Collects one description per deleted document, which is appended to retmsg for the
		// caller.
		String delmsg="";
		
		List<DatDocument> docList = new ArrayList<DatDocument>();
		List<DatDeletedDocument> deldocList = new ArrayList<DatDeletedDocument>();
		// Ids with no stored document are skipped without a message or an error.
		for(int i=0;i<documentIds.length;i++)
		{
			String docId = documentIds[i];		
			DatDocument doc = gdao.findById(DatDocument.class, docId);
			if(doc != null)
			{
				docList.add(doc);
			}
			
			if(doc != null)
			{
				DatDeletedDocument deldoc = new DatDeletedDocument();
				// The backup takes every property except the application and the child
				// collections; the application is reduced to its id on the next line.
				BeanUtils.copyProperties(doc, deldoc, new String[]{"datApplication","datDocumentRights","datTableRows"});
				deldoc.setAppId(doc.getDatApplication().getAppId());
				// The operator's number and name come from WebRequestArgsFilter.requestArgs rather
				// than from the Shiro session used elsewhere.
				Map<String,String> requestArgs = WebRequestArgsFilter.requestArgs.get();
				deldoc.setOptrEmpNum(requestArgs.get("_currUserNum"));
				deldoc.setOptrEmpName(requestArgs.get("_currUserName"));
				deldocList.add(deldoc);
				//传统表单数据同步
				String formTableName = "AF_"+doc.getDatApplication().getAppName()+"_"+deldoc.getFormName();
				// Upper-cased to match how the catalog lists table names; for example
				// "AF_crm_order" becomes "AF_CRM_ORDER".
				formTableName=formTableName.toUpperCase();
				// Counts matching entries in the all_tables catalog view, so the AF delete is
				// attempted only when the table exists; forms without an AF table are skipped.
				String tableExistSql="select count(1) num from all_tables where TABLE_NAME = '"+formTableName+"'";
				List<Map<String, Number>> tableExist = gdao.executeJDBCSqlQuery(tableExistSql);
				// The count comes back under the upper-case column label "NUM".
				int num=tableExist.get(0).get("NUM").intValue();
				
				if(num!=0){
					// The AF rows are removed right away through JDBC, before the documents
					// themselves are deleted after the loop.
					gdao.executeJDBCSql("delete from "+formTableName+" where document_id='"+deldoc.getDocumentId()+"'");
				}
				
			}
			if(doc == null)
			{
				continue;
			}
			DatApplication datapp = doc.getDatApplication();
			
			// One entry looks like "文档ID：<id>，应用库：<name>(<appId>)；"; a "，" follows each entry
			// except the one at the last index of the array.
			delmsg += "文档ID："+doc.getDocumentId()+"，应用库："+datapp.getAppName()+"("+datapp.getAppId()+")；";
			if(i<documentIds.length-1)
			{//最后一个不要逗号了
				delmsg +="，";
			}
		}
		retmsg.append(delmsg);
		if(!docList.isEmpty())
		{
			// All found documents are deleted in one call, and the backups are written only after
			// that delete; nothing is written when no id matched.
			gdao.delete(docList);
			
			for(DatDeletedDocument deldoc: deldocList)
			{
				//写入被删除的文档备份数据记录
				Timestamp tsnow = new Timestamp((new java.util.Date()).getTime());
				deldoc.setDeleteTime(tsnow);
				datDeletedDocumentDao.create(deldoc);
			}
			LOG.info("删除数据文档，已删除："+delmsg);
		}
	}
	
	/**
	 * 获取文档里的数据
	 * @param documentId 文档ID
	 * @param key 数据键
	 * @return 文档里的数据内容
	 */
	public Object getDocumentValue(String documentId, String key)
	{
		// Returns null for an unknown id; otherwise DatDocumentUtil.getBySingle resolves the key
		// inside the document's XML.
		DatDocument doc = (DatDocument)gdao.findById(DatDocument.class, documentId);
		if(doc != null)
		{
			Object data = DatDocumentUtil.getBySingle(doc.getDocumentData(), key);
			return data;
		}
		return null;
	}
	
	/**
	 * 根据文档id获取文档下的所有字段
	 * @param documentId 文档id
	 * @return map对象
	 */
	public Map<String,Object> getDocumentById(String documentId){
		Map<String,Object> results = new HashMap<String,Object>();
		DatDocument doc = (DatDocument)gdao.findById(DatDocument.class, documentId);
		if(doc != null)
		{
			// The XML is serialized and then converted with org.json's XML.toJSONObject, so each
			// child element of the root becomes a key.
			String xmldata = XmlDataUtils.toString(doc.getDocumentData());
			// "_createTime" is always added for a found document, as text in the form "yyyy-MM-dd
			// HH:mm:ss".
			results.put("_createTime",DateFmtUtils.formatDate(doc.getCreateTime(),"yyyy-MM-dd HH:mm:ss"));
		    JSONObject jsoDocData = XML.toJSONObject(xmldata);
		    // Field entries are produced only when the root element is named "root"; otherwise the
		    // map holds just _createTime.
		    if(jsoDocData.has("root"))
		    {
		    	JSONObject root = jsoDocData.getJSONObject("root");
		    	Iterator it = root.keys();
		    	while (it.hasNext()){ 
				    String key = (String) it.next(); 
				    Object value = root.get(key); 
				    // Values that parseValue turns into an ArrayList keep only their first
				    // element; for example [x, y] becomes x, and null results are left out.
				    Object data = DatDocumentUtil.parseValue(value);
				    if(data != null)
				    {
				    	if(data instanceof ArrayList)
				    		results.put(key, ((ArrayList) data).get(0));
				    	else
				    		results.put(key, data);
				    }
				} 
		    	return results;
			}
		}
		return results;
	}
	
	/**
	 * 根据文档id新增或更新文档内容
	 * @param documentId 文档id
	 * @param params 要更新的字段和值
	 * @return 是否更新成功
	 */
	public boolean setDocumentValue(String documentId, Map<String,Object> params){
		boolean result=false;
		// Collects every stored field as name to value, then applies the overrides from params.
		JSONObject xmlData = new JSONObject();
		DatDocument doc = (DatDocument)gdao.findById(DatDocument.class, documentId);
		if(doc != null)
		{
			Document dbXmlDoc = doc.getDocumentData();
			Element rootEl = dbXmlDoc.getDocumentElement();
			NodeList dbNodes = rootEl.getChildNodes();
			for(int i=0;i<dbNodes.getLength();i++)
			{
				Node inode = dbNodes.item(i);
				if(inode.getNodeType() == 1)
				{
					String inodeName = inode.getNodeName();
					String icontent ="";
					NodeList isubNodes = inode.getChildNodes();
					// A field counts as a single value unless its element carries vtype="list";
					// the attribute is read only when the element has text or CDATA content.
					String vtype="value";
					for(int ix=0;ix<isubNodes.getLength(); ix++)
					{
						Node ixnode = isubNodes.item(ix);
						if(ixnode.getNodeType() == 3)
						{
							icontent = ixnode.getNodeValue();
							//单选多选列表的值类型
							if(inode.getAttributes()!=null && inode.getAttributes().getLength()>0){
								Node attrNode = inode.getAttributes().getNamedItem("vtype");
								if(attrNode!=null){
									vtype = attrNode.getNodeValue();
								}
							}
						}
						else if(ixnode.getNodeType() == 4)
						{
							CDATASection cdataNode = (CDATASection) ixnode;
							if(cdataNode!= null)
							{
								icontent = cdataNode.getData(); 
							}
							//单选多选列表的值类型
							if(inode.getAttributes()!=null && inode.getAttributes().getLength()>0){
								Node attrNode = inode.getAttributes().getNamedItem("vtype");
								if(attrNode!=null){
									vtype = attrNode.getNodeValue();
								}
							}
						}
					}
					// List fields are split on "###@@@@###" and blank parts are dropped; for
					// example "a###@@@@###b###@@@@###" becomes [a, b].
					if("list".equals(vtype)){//多选列表字段
						List<String> vlist = new ArrayList<String>();
						String[] tmpval = icontent.split("###@@@@###");
						for(String vv: tmpval)
						{
							if(StringUtils.isNotBlank(vv))
							{
								vlist.add(vv);
							}
						}
						xmlData.put(inodeName, vlist);
					}else{
						xmlData.put(inodeName, icontent);
					}
				}
			}
			
			// Entries in params replace stored values with the same name and add names that were
			// not stored yet.
			for (Map.Entry<String,Object> entry : params.entrySet()) {
				xmlData.put(entry.getKey(), entry.getValue());
			}
            
			// The form definition is found by application id and form name, and its fields drive
			// how convertW3CDocument rebuilds the XML.
			DetFormDefine detform = detFormDefineService.loadByName(doc.getDatApplication().getAppId(),doc.getFormName());
			//新增或更新文档内容
			List<DetFormField> fields =detFormFieldService.listAll(detform.getFormId());
			try {
				// Only the XML document is rewritten; the AF table and the table rows are left
				// untouched here.
				Document xmlDoc = XmlDataUtils.convertW3CDocument(xmlData, fields, false);
				doc.setDocumentData(xmlDoc);
				doc.setUpdateTime(new Timestamp((new java.util.Date()).getTime()));
				gdao.update(doc);
	            gdao.getSession().flush(); //执行update更新的SQL语句
	            gdao.getSession().clear();//清空level 1的cache
	            result=true;
			} catch (Exception ex) {
				LOG.error("新增或更新文档的XML数据内容发生异常！documentId："+documentId, ex);
			}
		}else{
			LOG.warn("找不到数据文档！documentId："+documentId);
		}
		return result;
	}
	
	/**
	 * 插入传统表单数据
	 * @param detAppId 应用库
	 * @param documentId 文档id
	 * @param formTableName 独立表单表名
	 * @param formId 表单id
	 * @param fields 表单元素
	 * @param jsoParams 数据
	 * @throws Exception 
	 */
	public void insertAfData(String detAppId,String documentId,String formTableName ,String formId,List<DetFormField> fields,JSONObject jsoParams ) throws Exception{
		try {
			// The column list and the values list are built side by side, in the same field order,
			// from fields whose output is "yes".
			String columFields = "INSERT INTO "+formTableName+"(";
		    String columData = " values(";
		    
		    for(DetFormField field: fields)
			{
				//非输出字段不保存。
				if("yes".equalsIgnoreCase(field.getOutput()))
				{
					String name = field.getFieldName();
					String fieldType= field.getFieldType();
					columFields+=name+",";
					Object data = null;
					// A field absent from jsoParams is passed on as null; sqlNumber turns that
					// into SQL null for numeric columns.
					if(jsoParams.has(name))//参数包含该字段
					{
						data = jsoParams.get(name);
					}
					if("date".equals(fieldType))
				    {
				    	 // Date values are expected as text in the "yyyy-mm-dd hh24:mi:ss" layout,
				    	 // which to_date parses.
				    	 columData+="to_date('"+sqlText(data)+"','yyyy-mm-dd hh24:mi:ss'),";
				    }
				    else if("double".equals(fieldType))
				    {
				    	columData+=sqlNumber(data)+",";
				    }
				    else if("int".equals(fieldType))
				    {
				    	columData+=sqlNumber(data)+",";
				    }
				    else
				    {
				    	columData+="'"+sqlText(data)+"',";
				    }
				}
			}
			// The three fixed columns always close both lists, so neither list ends with a
			// trailing comma. For example, fields title (text) and qty (int) give INSERT INTO
			// AF_x(title,qty,app_id,form_id,document_id) values('abc',3,'app1','form1','docid:…').
			columData+="'"+detAppId+"',";
			columData+="'"+formId+"',";
			columData+="'"+documentId+"')";
			columFields+="app_id,";
			columFields+="form_id,";
			columFields+="document_id) ";
			String sql = columFields+columData;
			gdao.executeJDBCSql(sql);
		} catch (Exception e) {
			// Errors are logged and not rethrown despite the throws clause, so create and update
			// go on when the AF write fails.
			LOG.error("数据插入独立表单异常 documentId："+documentId, e);
		}
	}
	
	/**
	 * 更新传统表单数据
	 * @param detAppId 应用库
	 * @param documentId 文档id
	 * @param formTableName 独立表单表名
	 * @param formId 表单id
	 * @param fields 表单元素
	 * @param jsoParams 数据
	 * @throws Exception 
	 */
	public void updateAfData(String detAppId,String documentId,String formTableName ,String formId,List<DetFormField> fields,JSONObject jsoParams ) throws Exception{
		try {
			// Builds "col=value," pairs in field order, for example update AF_x set
			// title='abc',qty=3,app_id='app1',form_id='form1' where document_id='docid:…'.
			String columFields = "update  "+formTableName+" set ";
		    for(DetFormField field: fields)
			{
		    	//非输出字段不保存。
				if("yes".equalsIgnoreCase(field.getOutput()))
				{
					String name = field.getFieldName();
					String fieldType= field.getFieldType();
					columFields+=name+"=";
					Object data = null;
					if(jsoParams.has(name))//参数包含该字段
					{
						data = jsoParams.get(name);
					}
					if("date".equals(fieldType))
				    {
						columFields+="to_date('"+sqlText(data)+"','yyyy-mm-dd hh24:mi:ss'),";
				    }
				    else if("double".equals(fieldType))
				    {
				    	columFields+=sqlNumber(data)+",";
				    }
				    else if("int".equals(fieldType))
				    {
				    	columFields+=sqlNumber(data)+",";
				    }
				    else
				    {
				    	columFields+="'"+sqlText(data)+"',";
				    }
				}
			}
	   		// app_id and form_id are always set last, so the SET list never ends with a comma
	   		// before the WHERE clause.
	   		columFields+="app_id='"+detAppId+"',";
			columFields+="form_id='"+formId+"'  ";
			columFields+="where document_id='"+documentId+"'";
			gdao.executeJDBCSql(columFields);	
		} catch (Exception e) {
			// As in insertAfData, failures are only logged; when no AF row has this document id,
			// the statement changes nothing.
			LOG.error("新增或更新文档的XML数据内容发生异常！documentId："+documentId, e);
		}
	}
	/**
	 * Doubles each single quote so the value fits inside a quoted SQL literal; for example it's
	 * becomes it''s. A null argument yields the text "null".
	 */
	private static String sqlText(Object data)
	{
		return String.valueOf(data).replace("'", "''");
	}

	/**
	 * A null value, or one whose text is "null", becomes SQL null; anything else is normalized
	 * through BigDecimal, so " 1.5E3 " becomes 1500. Empty or non-numeric text throws
	 * NumberFormatException, which the calling method's catch turns into a skipped statement.
	 */
	private static String sqlNumber(Object data)
	{
		String s = String.valueOf(data).trim();
		if("null".equals(s))
		{
			return "null";
		}
		return new BigDecimal(s).toPlainString();
	}

	/**
	 * 校验当前登录人是否有阅读文件权限
	 * @param  documentId 文档id
	 * @throws Exception 无阅读权限时抛出异常
	 */
	public void valiateDataRight(String documentId) throws Exception{
		// The database function get_document_right, given the user id and department id, yields
		// the document ids that user may read; the document passes only when its own id is among
		// them.
		String dataPerssionSql="select document_id from  dat_document where document_id=?"
				+ " and document_id in (select * from table(get_document_right(?,?)))";
		List<Object> params= new ArrayList<Object>();
		params.add(documentId);
		// The ids come from the session helpers, so they may be "" or "null" when the session
		// lacks them.
		params.add(getCurrentUserId());
		params.add(getCurrentUserDeptId());
		LOG.debug("校验数据阅读权限sql:"+dataPerssionSql);
    	List<Map<String, Object>>  data = gdao.executeJDBCSqlQuery(dataPerssionSql, params);
    	if(data.isEmpty()){
    		throw new Exception("抱歉!您无权限阅读该文档");
    	}
	}
	
	/**
	 * 按照权限获取满足条件的所有的文档数据
	 * @param viewName 视图名字
	 * @param  conditions 条件
	 * @param  orderBy 排序条件
	 * @param  employeeId 员工id
	 * @param  deptId 部门id
	 * @return 文档数据
	 */
	public List<Map<String, Object>> getAllDocumentByRight(String viewName,List<Map<String, Object>> conditions,String orderBy,String employeeId,String deptId) {
		List<Map<String, Object>> data =new ArrayList<Map<String, Object>>();
		try {
			// "where 1=1" lets every later condition be appended uniformly with " and".
			String sql="select * from "+viewName+"  where 1=1 ";
			List<Object> params= new ArrayList<Object>(); 
			if(conditions!=null){
				for (Map<String, Object> condition : conditions) {
					String key=condition.get("key")+"";
					Object value = condition.get("value");
					String operate=condition.get("operate")+"";
					//参数必须全齐全，不齐全不查询
					if(StringUtils.isNotBlank(key)&&StringUtils.isNotBlank(operate)){
						// Operators are matched case-insensitively: "like" wraps the value as
						// %value% (for example "ab" becomes "%ab%"), ">=" and "<=" compare, and
						// any other operator falls back to equality.
						if("like".equalsIgnoreCase(operate)){
							sql+=" and "+key+" like ? ";
							params.add("%"+value+"%");
						}else if(">=".equalsIgnoreCase(operate)){
							sql+=" and "+key+">= ? ";
							params.add(value);
						}else if("<=".equalsIgnoreCase(operate)){
							sql+=" and "+key+"<= ? ";
							params.add(value);
						}else{
							sql+=" and "+key+"= ? ";
							params.add(value);
						}
					}
				}
			}
			//加入按照权限查询
			if(StringUtils.isNotBlank(employeeId) || StringUtils.isNotBlank(deptId)){
				sql+=" and document_id in (select * from table(get_document_right(?,?))) ";
				params.add(String.valueOf(employeeId));
				params.add(String.valueOf(deptId));
			}
			// orderBy is appended as given, for example "update_time desc".
			if(StringUtils.isNotBlank(orderBy)){
				sql+="order by "+orderBy;
			}
			LOG.debug("按照权限获取所有的文档数据SQL:"+sql);
			data=gdao.executeJDBCSqlQuery(sql, params);
		} catch (Exception e) {
			// Errors are logged and an empty list is returned, so callers cannot tell a failure
			// from no matches.
			LOG.error("按照权限获取所有的文档数据:"+e.getMessage(), e);
		}
		return data;
	}
	/**
	 * 按照权限获取满足条件的所有的文档数据，分页
	 * @param viewName 视图名字
	 * @param page 分页的页码
	 * @param pageSize 分页的每页记录数
	 * @param  conditions 条件
	 * @param  orderBy 排序条件
	 * @param  employeeId 员工id
	 * @param  deptId 部门id
	 * @return 文档数据
	 */
	public List<Map<String, Object>> getAllDocumentByRight(String viewName,int page,int pageSize,List<Map<String, Object>> conditions,String orderBy,String employeeId,String deptId) {
		List<Map<String, Object>> data =new ArrayList<Map<String, Object>>();
		try {
			String sql="select * from "+viewName+"  where 1=1 ";
			List<Object> params= new ArrayList<Object>(); 
			if(conditions!=null){
    			for (Map<String, Object> condition : conditions) {
    				String key=condition.get("key")+"";
    				Object value = condition.get("value");
    				String operate=condition.get("operate")+"";
    				//参数必须全齐全，不齐全不查询
    				if(StringUtils.isNotBlank(key)&&StringUtils.isNotBlank(operate)){
						if("like".equalsIgnoreCase(operate)){
							sql+=" and "+key+" like ? ";
							params.add("%"+value+"%");
						}else if(">=".equalsIgnoreCase(operate)){
							sql+=" and "+key+">= ? ";
							params.add(value);
						}else if("<=".equalsIgnoreCase(operate)){
							sql+=" and "+key+"<= ? ";
							params.add(value);
						}else{
							sql+=" and "+key+"= ? ";
							params.add(value);
						}
					}
				}
			}
			//加入按照权限查询
			if(StringUtils.isNotBlank(employeeId) || StringUtils.isNotBlank(deptId)){
				// Same filters as the unpaged overload; only the final call differs, passing page
				// and pageSize to the paged query.
				sql+=" and document_id in (select * from table(get_document_right(?,?))) ";
				params.add(String.valueOf(employeeId));
				params.add(String.valueOf(deptId));
			}
			if(StringUtils.isNotBlank(orderBy)){
				sql+="order by "+orderBy;
			}
			LOG.debug("按照权限获取所有的文档数据SQL:"+sql);
			data=gdao.executeJDBCSqlQuery(sql, page, pageSize,params);
		} catch (Exception e) {
			LOG.error("按照权限获取所有的文档数据:"+e.getMessage(), e);
		}
		return data ;
	}
	
	/**
	 * 按照权限获取满足条件的单个文档数据
	 * @param viewName 视图名字
	 * @param documentId 文档id
	 * @param  employeeId 员工id
	 * @param  deptId 部门id
	 * @return 文档数据，找不到时返回null
	 */
	public Map<String, Object> getAllDocumentByRight(String viewName,String documentId,String employeeId,String deptId) {
			// Looks up a single document by id in the view, with the same optional rights filter;
			// unlike the list versions, database errors propagate to the caller.
			String sql="select * from "+viewName+"  where 1=1  and document_id=?";
			List<Object> params= new ArrayList<Object>();
			params.add(documentId);
            //加入按照权限查询
			if(StringUtils.isNotBlank(employeeId) || StringUtils.isNotBlank(deptId)){
				sql+=" and document_id in (select * from table(get_document_right(?,?))) ";
				params.add(String.valueOf(employeeId));
				params.add(String.valueOf(deptId));
			}
			List<Map<String, Object>> data = gdao.executeJDBCSqlQuery(sql, params);
			if(!data.isEmpty()){
				// Only the first matching row is returned, and null when the view has no such
				// document or it is filtered out by rights.
				return data.get(0);
			}
		return null;
	}
	
	/**
	 * Gathers a document's id, create and update times, creator and updater nicknames (empty text
	 * when no employee is found) and the application title; returns an empty map for an unknown
	 * id.
	 */
	public Map<String, Object> getBaseInfo(String documentId){
		Map<String, Object> base = new HashMap<String, Object>();
		DatDocument datDocument=this.load(documentId);
		if(datDocument!=null){
			base.put("documentId", documentId);
			base.put("createTime", datDocument.getCreateTime());
			base.put("updateTime", datDocument.getUpdateTime());
			OrgEmployee creator = orgEmployeeService.getUser(datDocument.getCreator());
			base.put("creator", creator==null?"":creator.getNickName());
			OrgEmployee updateBy = orgEmployeeService.getUser(datDocument.getUpdateBy());
			base.put("updateBy", updateBy==null?"":updateBy.getNickName());
			DatApplication datApplication = datDocument.getDatApplication();
			if(datApplication!=null){
				base.put("AppTitle", datApplication.getAppTitle());
			}
		}
	return base;	
	}
	
	/**
	 * 创建指定的数据文档的副本，同时复制它的表格数据和文档权限数据
	 * @param documentId 数据文档ID
	 * @param curUserNum 当前登录用户
	 * @return 返回新的副本的数据文档ID
	 */
	
	public String createCopy(String documentId, String curUserNum)
	{
		// The new id is generated before the lookup, so an unknown source id still returns a fresh
		// id that refers to no saved document.
		String docUid = "docid:"+UUID.randomUUID().toString();
		DatDocument srcdoc = gdao.findById(DatDocument.class, documentId);
		if(srcdoc != null)
		{
			//创建文档副本
			DatDocument copydoc = new DatDocument();
			// The id and the child collections are excluded; the copy keeps the source's XML data
			// and application, and gets its own creator and times.
			BeanUtils.copyProperties(srcdoc, copydoc, new String[] {"documentId", "datDocumentRights", "datTableRows"});
			copydoc.setDocumentId(docUid);
			Timestamp tsnow = new Timestamp(System.currentTimeMillis());
			copydoc.setCreateTime(tsnow);
			copydoc.setCreator(curUserNum);
			copydoc.setUpdateTime(tsnow);
			copydoc.setUpdateBy(curUserNum);
			gdao.save(copydoc);
			
			// The copy is inserted first so the rights and rows saved below can reference it.
			gdao.getSession().flush(); //执行insert插入的SQL语句
			gdao.getSession().clear();//清空level 1的cache
			
			 //复制文档权限列表
			List<DatDocumentRight> copyDocRights = new ArrayList<DatDocumentRight>();
			Set<DatDocumentRight> srcDocRights = srcdoc.getDatDocumentRights(); 
			for(DatDocumentRight docright: srcDocRights)
			{
				DatDocumentRight copyRight = new DatDocumentRight();
				String rightUid = "docrightid:"+UUID.randomUUID().toString();
				// Each copied right gets a new "docrightid:" id and points at the copy; only its
				// create time and creator are reset.
				BeanUtils.copyProperties(docright, copyRight, new String[]{"rightId", "datDocument"});
				copyRight.setRightId(rightUid);
				copyRight.setDatDocument(copydoc);
				copyRight.setCreateTime(tsnow);
				copyRight.setCreator(curUserNum);
				copyDocRights.add(copyRight);
			}
			gdao.save(copyDocRights);
			
			//复制文档的附表【动态表格】的内容
			List<DatTableRow> copyTrows = new ArrayList<DatTableRow>();
			Set<DatTableRow> srcTrows = srcdoc.getDatTableRows();
			for(DatTableRow trow: srcTrows)
			{
				DatTableRow newrow = new DatTableRow();
				// Each copied row gets a new "dyrowid:" id, the copy as its owner, and fresh
				// create and update stamps.
				BeanUtils.copyProperties(trow, newrow, new String[]{"rowId", "datDocument"});
				String rowId = "dyrowid:"+UUID.randomUUID().toString();
				newrow.setRowId(rowId);
				newrow.setDatDocument(copydoc);
				newrow.setCreateTime(tsnow);
				newrow.setCreator(curUserNum);
				newrow.setUpdateTime(tsnow);
				newrow.setUpdateBy(curUserNum);
				copyTrows.add(newrow);
			}
			gdao.save(copyTrows);
			
			return docUid;
		}
		return docUid;
	}
	
	/**
	 * 快速创建数据文档，并在文档数据中加入文档ID、应用ID、表单名称等元素
	 * @param tmpDoc 临时的文档对象
	 * @return 新创建的数据文档ID
	 * @throws SmartformsException 文档的XML数据找不到root根节点
	 */
	public String createFast(DatDocument tmpDoc) throws SmartformsException
	{
		// Rejects the document before anything is saved when its XML has no root element.
		if(!XmlDataUtils.hasRoot(tmpDoc))
		{
			throw new SmartformsException("文档的XML数据格式有误，找不到root根节点，文档无法保存！");
		}
		
		DatDocument newDoc = new DatDocument();
		String uid =  "docid"+":"+UUID.randomUUID().toString();
		// Spring's BeanUtils copies property values by reference, so newDoc and tmpDoc share one
		// DOM, and the elements appended below also appear in tmpDoc's data.
		BeanUtils.copyProperties(tmpDoc, newDoc, new String[]{"documentId"});
		newDoc.setDocumentId(uid);
		Document tmpDocData = newDoc.getDocumentData();
		Element rootNode = tmpDocData.getDocumentElement();
		
		// Four marker elements are appended (__docuid, __appid, __formname and _docsaveas="0"),
		// each with datatype "text" and vtype "value", so the XML carries the document id, the
		// application id and the form name.
		Element docIdNode = tmpDocData.createElement("__docuid");
		Text text = tmpDocData.createTextNode(uid);
		docIdNode.appendChild(text);
		docIdNode.setAttribute("datatype", "text");
		docIdNode.setAttribute("vtype", "value");
		rootNode.appendChild(docIdNode);
		
		Element appIdNode = tmpDocData.createElement("__appid");
		text = tmpDocData.createTextNode(tmpDoc.getDatApplication().getAppId());
		appIdNode.appendChild(text);
		appIdNode.setAttribute("datatype", "text");
		appIdNode.setAttribute("vtype", "value");
		rootNode.appendChild(appIdNode);
		
		Element formNameNode = tmpDocData.createElement("__formname");
		text = tmpDocData.createTextNode(tmpDoc.getFormName());
		formNameNode.appendChild(text);
		formNameNode.setAttribute("datatype", "text");
		formNameNode.setAttribute("vtype", "value");
		rootNode.appendChild(formNameNode);
		
		Element saveAsNode = tmpDocData.createElement("_docsaveas");
		text = tmpDocData.createTextNode("0");
		saveAsNode.appendChild(text);
		saveAsNode.setAttribute("datatype", "text");
		saveAsNode.setAttribute("vtype", "value");
		rootNode.appendChild(saveAsNode);
		
        Timestamp tsnow = new Timestamp(System.currentTimeMillis());
        // Times already set on tmpDoc are kept; only missing ones are filled with the current
        // time.
        if(newDoc.getCreateTime() == null)
        {
        	newDoc.setCreateTime(tsnow);
        }
        if(newDoc.getUpdateTime() == null)
        {
             newDoc.setUpdateTime(tsnow);
        }
     		
		// Saved and flushed immediately; the clear detaches newDoc, and only its id is returned.
		gdao.save(newDoc);
		gdao.getSession().flush(); //执行insert插入的SQL语句
		gdao.getSession().clear();//清空level 1的cache
		return uid;
	}
	
	/**
	 * 得到带有datApplication的数据文档对象，返回的是与Hibernate会话分离的副本
	 * @param documentId 数据文档ID
	 * @return 数据文档对象，documentId为null时返回null
	 */
	public DatDocument loadWithDatApp(String documentId)
	{
		// Starts as an empty bean; when the id is non-null but gdao.load yields null, this empty
		// DatDocument is returned rather than null.
		DatDocument retdoc = new DatDocument();//新建javabean对象，与持久化对象隔离
		if(documentId == null)
		{
			retdoc = null;
		}
		else
		{
			DatDocument doc = gdao.load(DatDocument.class, documentId);
			if(doc == null)
			{
				LOG.warn("找不到文档对象！documentId: "+documentId);
			}
			else
			{
			    // The collections are excluded and the application is copied into a new
			    // DatApplication, so the returned object holds no reference to the persistent
			    // document or application.
			    BeanUtils.copyProperties(doc, retdoc, new String[]{"datDocumentRights","datTableRows","datApplication"}); 
			    DatApplication tmpapp = new DatApplication();
			    BeanUtils.copyProperties(doc.getDatApplication(), tmpapp);
			    retdoc.setDatApplication(tmpapp);
			    // Evicting the loaded document means later changes to it, or to the returned copy,
			    // are not written back by this session.
			    gdao.getSession().evict(doc);
			}
		}
		return retdoc;
	}
	/**
	 * 设置数据文档删除状态
	 * @param documentIds 待删除数据文档ID列表
	 */
	public void setDeleteStatus(List<String> documentIds){
		// Only marks each document as "deleted"; nothing is removed, no backup is written, and ids
		// whose load yields null are skipped.
		for (String documentId : documentIds) {
			DatDocument doc = gdao.load(DatDocument.class, documentId);
			if(doc != null){
				doc.setDocumentStatus("deleted");
				gdao.update(doc);
			}
		}
	}
	
	/**
	 * 根据表名分页查询数据
	 * @param viewName 表名
	 * @param page 分页的页码
	 * @param pageSize 分页的每页记录数
	 * @return 数据列表
	 */
	public List<Map<String, Object>> findPageByView(String viewName,int page,int pageSize){
		List<Object> params = new ArrayList<Object>(); 
		// Rows are ordered by update_time, newest first; the page and the page size are passed
		// through to gdao.
		return gdao.executeJDBCSqlQuery("select form.*,to_char(fv.CREATE_TIME,'yyyy-mm-dd hh24:mi') CREATE_TIME_FORMAT from "+viewName+" order by update_time desc",page,pageSize,params);
	}
	
	/**
	 * 根据表名查询数据的总数
	 * @param viewName 表名
	 * @return 总数
	 */
	public Long countByView(String viewName){
		List<Object> params = new ArrayList<Object>(); 
		// Counts the rows of the same view without any filter.
		return gdao.countSql(" from "+viewName, params);
	}

	/**
	 * 此方法执行一个查询表单记录的服务
	 * 统计符合条件的总数时使用原参数，也就是未包括分页参数，以此统计正确的总数
	 * @param searchParams 查询表单数据的参数
	 * @param ttlcount 满足查询的符合条件的总数
	 * @return 返回符合查询条件的数据
	 * 
	 */
	public List<DatDocument> searchFormDocument(Map<String, Object> searchParams, AtomicLong ttlcount) 
	{
		List<DatDocument>  resultDocList = new ArrayList<DatDocument>();
		 
		SimpleDateFormat  sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String createDate1 = (String)searchParams.get("createDate1");
		String createDate2 = (String)searchParams.get("createDate2");
		
		String formId = (String)searchParams.get("formId");
		String empNum = (String)searchParams.get("empNum");
		Integer page = (Integer)searchParams.get("page");
		// Defaults: page 0 and 10 rows when the caller gives none.
		page = page == null?0:page;
		Integer rows = (Integer)searchParams.get("rows");
		rows = rows == null?10:rows;
		
		String appId = "";
		String formname="";
		// When formId is blank or unknown, the app id and form name stay "" and the query runs
		// with those empty values.
		if(StringUtils.isNotBlank(formId))
		{
			 DetFormDefine formdef = gdao.findById(DetFormDefine.class, formId);
			 if (formdef!=null) 
			 {
				 appId=formdef.getDatApplication().getAppId();
				 formname=formdef.getFormName();
			 }
		}
		
		List<Object> hqlParams = new ArrayList<Object>(); 
		// Only documents that have a DatDocumentRight of object type "employee" whose object id is
		// empNum are returned, and only for the resolved application and form name.
		String hql = "from DatDocument d where d in  "
				    + " (select dr.datDocument from DatDocumentRight dr where dr.datDocument=d and  "
				    + " dr.rightObjectType=? and dr.rightObjectId=?) "
					+ "and d.datApplication=? and d.formName=? ";
		hqlParams.add("employee");
		hqlParams.add(empNum);
		DatApplication datapp = new DatApplication();
		datapp.setAppId(appId);
		hqlParams.add(datapp);
		
		hqlParams.add(formname);
		if (StringUtils.isNotBlank(createDate1)) {
			try 
			{
				// A date-only start becomes "<date> 00:00:01"; text that fails to parse is logged
				// and that bound is dropped rather than failing the search.
				String  cdate = createDate1.trim()+" 00:00:01";
				Timestamp ts = new Timestamp(sdf.parse(cdate).getTime());
				hql += " and d.createTime>=? ";
				hqlParams.add(ts);
			}
			catch (ParseException e) 
			{ 
				LOG.error("数据文档创建日期格式转换失败！", e);
			} 
		}
		if (StringUtils.isNotBlank(createDate2)) {
			try 
			{
				// The end date is widened to 23:59:59 so that documents created later on that day
				// still match.
				String  cdate = createDate2.trim()+" 23:59:59";
				Timestamp ts = new Timestamp(sdf.parse(cdate).getTime());
				hql += " and d.createTime<=? ";
				hqlParams.add(ts);
			} catch (ParseException e) {
				LOG.error("数据文档创建日期格式转换失败！", e);
			} 
		}
		String qhql = hql + " order by d.createTime desc";
		//rows小于0时不分页
		if(rows < 0)
		{
			resultDocList = gdao.queryHQLByList(qhql, hqlParams);
		}
		else
		{
			resultDocList = gdao.queryHQLByPage(qhql, page, rows, hqlParams);  	
		}
		//执行符合查询条件的总数hql
		long count = gdao.countByList(hql, hqlParams);
		ttlcount.set(count);
		
		return resultDocList;
	}
	
	
	/**
	 * 此方法执行一个查询表单记录的服务（它的数据文档的表格数据DatDocument的DatTableRow）
	 * 并将它的表格数据动态map加入符合的表单字段一起返回给客户层
	 * 统计符合条件的总数时使用原参数，也就是未包括分页参数，以此统计正确的总数
	 * @param searchParams 查询表单数据的参数
	 * @param ttlcount 满足查询的符合条件的总数
	 * @param formFieldSet 表单中符合查询的字段集合
	 * @param tabFieldMap 表格字段的名字列表Map，key是tableId，值是字段列表
	 * @return 返回符合查询条件的数据
	 * 
	 */
	public List<Map<String,Object>> searchFormDocumentWithDyntable(Map<String, Object> searchParams, AtomicLong ttlcount, Set<String> formFieldSet, Map<String, List<String>> tabFieldMap) 
	{
		List<Map<String,Object>>  resultList = new ArrayList<Map<String,Object>>();
		
		// ttlcount is set by searchFormDocument, so it counts documents, not the flattened records
		// built here.
		List<DatDocument>  doclist = searchFormDocument(searchParams, ttlcount);

	    if(!doclist.isEmpty())
		{
	    	// One query fetches every row of the listed tables for all found documents, ordered by
	    	// table id and then sortNum, so each table's rows come out in order.
	    	String hql = "from DatTableRow dt where dt.datDocument in (:doclist) and dt.tableId in (:tableIds)  order by dt.tableId, dt.sortNum";
	    	Query query = this.gdao.getSession().createQuery(hql);
	    	query.setParameterList("doclist", doclist);
	    	query.setParameterList("tableIds", tabFieldMap.keySet());
	    	List<DatTableRow> tabrows = query.list();
		
	        for(DatDocument datdoc: doclist)
	        {
	        	String documentId = datdoc.getDocumentId();
	        	Map<String, Object> docdataMap = XmlDataUtils.pickFieldInDocumentData(datdoc, formFieldSet);
	        	
	        	//没有表格数据的文档只返回表单数据
	        	if(tabrows.stream().noneMatch(tabrow -> documentId.equals(tabrow.getDatDocument().getDocumentId())))
	        	{
	        		resultList.add(docdataMap);
	        	}
	        	else
	        	{
	        		// Otherwise each matching row becomes its own record: the form fields first,
	        		// then the row's picked fields, which overwrite same-named form fields. For
	        		// example, two rows in table A and one in B give three records.
	        		for(String tableId: tabFieldMap.keySet())
	        		{
	        			//处理数据文档下的多种表格数据，每行表格数据与表单数据合并为一条记录
	        			List<String> tmpTableFields = tabFieldMap.get(tableId);
	        			Set<String> tableFieldSet = new HashSet<String>();
	        			tableFieldSet.addAll(tmpTableFields);
	        			tabrows.stream().filter(tabrow -> {
    	        		//挑选出属于当前文档和当前表格的行
    	        		return documentId.equals(tabrow.getDatDocument().getDocumentId()) && tableId.equals(tabrow.getTableId());
    	        	    }).forEach(tabrow->{
    	        	    	    HashMap<String, Object> clonemap = new HashMap<String, Object>();
    	        	    	    clonemap.putAll(docdataMap);
    	        	    	    Map<String, Object> tablePickData = XmlDataUtils.pickFieldInTableData(tabrow, tableFieldSet);
    	        	    	    clonemap.putAll(tablePickData);
    	        	    	    resultList.add(clonemap);
    	        	    });
	        		}
	        	}	        		
	        }
		}
	    
	    return resultList;
	}
	
			
	   /**
		 * 表单自定义检索数据报表的查询服务，可使用自定义查询引擎（Java类或Groovy脚本）或自带查询引擎，
		 * 并可使用自定义的数据结果集过滤器处理查询结果
		 * @param paramsVo 通用查询参数VO对象，同时回写部分信息，例如总件数
		 * @return 返回符合查询条件的数据
		 * 
		 */
		public List<Map<String,Object>> advsearchFormDocument(FormDocSearchTagVO paramsVo) 
		{
			List<Map<String,Object>>  resultList = new ArrayList<Map<String,Object>>();
			
			// The current request comes from RequestContextHolder, so this method must run on a
			// thread bound to a web request.
			HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
			if(StringUtils.isNotBlank(paramsVo.getQueryEngine()))
			{
				//使用自定义查询引擎
				String queryEngineCls = paramsVo.getQueryEngine().trim();
				// The engine is chosen by prefix: a "com.taldelor." class is loaded by reflection,
				// a "GroovyScript" name goes to the Groovy service, and anything else is logged
				// and yields no rows.
				if(queryEngineCls.startsWith("com.taldelor."))
				{
					try
					{
						Class<?> clz = Class.forName(queryEngineCls);
						// The class needs a public no-argument constructor and must implement
						// IFormDocQueryEngine.
						Object obj = clz.newInstance();
						if(obj instanceof IFormDocQueryEngine)
						{
							// getDeclaredMethod finds only methods declared in the class itself,
							// so execute(HttpServletRequest, FormDocSearchTagVO) must be declared
							// there and not merely inherited.
							Method md = obj.getClass().getDeclaredMethod("execute", HttpServletRequest.class, FormDocSearchTagVO.class);
							// A null result or an exception leaves the list empty; errors are
							// logged, not thrown.
							List<Map<String,Object>>  tmplist = (List<Map<String,Object>>)md.invoke(obj, request, paramsVo);
							if(tmplist != null)
							{
								resultList.addAll(tmplist);
							}
						}
						else
						{
							LOG.error("表单自定义检索数据报表控件的表单文档数据查询引擎不是IFormDocQueryEngine接口的实现类！className=" + queryEngineCls);
						}
			        }
			        catch(Exception ex)
			        {
			        	LOG.error("表单自定义检索数据报表控件-表单文档数据查询引擎在运行时发生异常！", ex);
			        }
				}
				else if(queryEngineCls.startsWith("GroovyScript"))
				{
					//使用Groovy脚本
					try
			        {
			            List<Map<String,Object>>  tmplist = (List<Map<String,Object>>)groovyEngineService.execute(queryEngineCls, request, paramsVo);
						if(tmplist != null)
						{
							resultList.addAll(tmplist);
						}
			        }
			        catch(Exception ex)
			        {
			        	LOG.error("执行Groovy脚本-表单文档数据查询引擎发生异常！groovyScriptName="+queryEngineCls, ex);
			        }
				}
				else
				{
					LOG.error("未知表单文档数据查询引擎类型，无法运行该表单文档数据查询引擎！groovyScriptName="+queryEngineCls);
				}
			}
			else
			{
				//使用自带查询引擎
				List<DatDocument>  doclist = this.advsearchDatDocument(paramsVo);
				resultList = combineDatDocAndTableRow(paramsVo, doclist);
			}
			
			// The row filter uses the same prefix dispatch but receives resultList itself and
			// changes it in place; its return value is not used.
			if(StringUtils.isNotBlank(paramsVo.getRowsFilter()))
			{
				String rowsFilterCls = paramsVo.getRowsFilter().trim();
				if(rowsFilterCls.startsWith("com.taldelor."))
				{
					try
					{
						Class<?> clz = Class.forName(rowsFilterCls);
						Object obj = clz.newInstance();
						if(obj instanceof IFormDocSearchResultFilter)
						{
							// As with the engine, execute(HttpServletRequest, FormDocSearchTagVO,
							// List) must be declared in the filter class itself.
							Method md = obj.getClass().getDeclaredMethod("execute", HttpServletRequest.class, FormDocSearchTagVO.class, List.class);
							md.invoke(obj, request, paramsVo, resultList);
						}
						else
						{
							LOG.error("表单自定义检索数据报表控件的数据结果集过滤器不是IFormDocSearchResultFilter接口的实现类！className=" + rowsFilterCls);
						}
			        }
			        catch(Exception ex)
			        {
			        	LOG.error("表单自定义检索数据报表控件-数据结果集过滤器在运行时发生异常！", ex);
			        }
				}
				else if(rowsFilterCls.startsWith("GroovyScript"))
				{
					//使用Groovy脚本
					try
			        {
			            groovyEngineService.execute(rowsFilterCls, request, paramsVo, resultList);
			        }
			        catch(Exception ex)
			        {
			        	LOG.error("执行Groovy脚本-数据结果集过滤器发生异常！groovyScriptName="+rowsFilterCls, ex);
			        }
				}
				else
				{
					LOG.error("未知数据结果集过滤器类型，无法运行该数据过滤器！groovyScriptName="+rowsFilterCls);
				}
			}
            
			return resultList;
		}
		
	
	/**
	 * 查询DatDocument的高级搜索(AdvancedSearch)服务的核心方法，它的查询结果仅仅是数据文档的数据，暂未包含该文档的动态表格的数据。
	 * 
	 * 此方法执行一个查询表单记录的服务
	 * 统计符合条件的总数时使用原参数，也就是未包括分页参数，以此统计正确的总数
	 * @param paramsVo 通用查询参数VO对象，同时回写部分信息，例如总件数
	 * @return 返回符合查询条件的数据
	 * 
	 */
	private List<DatDocument>  advsearchDatDocument(FormDocSearchTagVO paramsVo) 
	{
		String appId = "";
		String formname="";
		if(StringUtils.isNotBlank(paramsVo.getFormId()))
		{
			 DetFormDefine formdef = gdao.findById(DetFormDefine.class, paramsVo.getFormId());
			 if (formdef!=null) 
			 {
				 appId=formdef.getDatApplication().getAppId();
				 formname=formdef.getFormName();
			 }
		}
		
		List<Object> hqlParams = new ArrayList<Object>(); 
		String hql = "from DatDocument d where d in  "
				    + " (select dr.datDocument from DatDocumentRight dr where dr.datDocument=d and  "
				    + " dr.rightObjectType=? and dr.rightObjectId=?) "
					+ "and d.datApplication=? and d.formName=? ";
		// Same rights rule as searchFormDocument: the document needs an "employee" right for the
		// user number held in paramsVo.
		hqlParams.add("employee");
		hqlParams.add(paramsVo.getUserNum());
		DatApplication datapp = new DatApplication();
		datapp.setAppId(appId);
		hqlParams.add(datapp);
		hqlParams.add(formname);
		
		Map<String, List> nameParams = new HashMap<String, List>();
		// Advanced conditions are parsed only when the text looks like a JSON array, starting with
		// "[" and ending with "]"; otherwise only the base filter applies.
		if (StringUtils.isNotBlank(paramsVo.getAdvConditions()) && paramsVo.getAdvConditions().startsWith("[")&& paramsVo.getAdvConditions().endsWith("]")) 
		{
		    try
			{
				JSONArray jayAdvconds = JSONArray.parseArray(paramsVo.getAdvConditions());
			    for(int i=0;i<jayAdvconds.size(); i++)
			    {
			    	com.alibaba.fastjson.JSONObject jsoAdvcond = jayAdvconds.getJSONObject(i);
			    	//条件的数据形式，例如：
			    	//{"name":"c84e47a2545d4b92b0","qname":"form_docid","operator":"like","value":"aa"},{"name":"311fb8de206d48f09f","qname":"01_13","operator":"like","value":"bb"},{"name":"5ababb9189d84b1e82","qname":"03_25","operator":"in","value":["in"]}
			    	String name = jsoAdvcond.getString("name");
			    	String qname = jsoAdvcond.getString("qname");
			    	String operator = jsoAdvcond.getString("operator");
			    	//字段只能是属性名或以属性名为参数的函数(其余参数为字符串常量), 运算符只能是条件标签的运算符之一
			    	if(qname == null || !qname.trim().matches("(\\w+\\(\\s*)*[\\w.]+(\\s*,\\s*'[^']*')*(\\s*\\))*") || operator == null
			    			|| Arrays.stream(FormDocSearchConditionTag.Operator.values()).noneMatch(op -> op.toString().equalsIgnoreCase(operator.trim())))
			    	{
			    		continue;
			    	}
			        Object oval = jsoAdvcond.get("value");
			        if(oval != null)
			        {
			        	// Array values are trimmed and blanks dropped; an array with nothing left
			        	// adds no condition.
			        	if(oval instanceof JSONArray)
			        	{
   			        	   JSONArray jayval = (JSONArray)oval;
   			        	   List<String> valist = new ArrayList<String>();
   			        	   jayval.forEach(val -> {
   			        		    String strval = val.toString();
   			        		    if(StringUtils.isNotBlank(strval))
   			        			    valist.add(strval.trim());
   			        	   });
   			        	   if(!valist.isEmpty())
   			        	   {
   			        		   // "in" binds the list to a named parameter named by the condition's
   			        		   // "name"; other operators bind the whole list to one positional
   			        		   // "?".
   			        		   if("in".equalsIgnoreCase(operator))
   			        		   {
   			        			   hql += " and (" + qname.trim() + " " + operator.trim() + " (:"+name.trim()+")) ";
   			        			   nameParams.put(name.trim(), valist);
   			        		   }
   			        		   else
   			        		   {
   			        			   hql += " and (" + qname.trim() + " " + operator.trim() + " (?)) ";
   			        			   hqlParams.add(valist);
   			        		   }
   			        	   }
			        	}
			        	else
			        	{
			        		// A scalar value is trimmed and bound positionally; blank values add
			        		// no condition.
			        		String value = oval.toString();
			        		if(StringUtils.isNotBlank(qname) && StringUtils.isNotBlank(value) && StringUtils.isNotBlank(operator))
				        	{
				        		hql += " and (" + qname.trim() + " " + operator.trim() + " (?)) ";
					    		hqlParams.add(value.trim());
				        	}
			        	}
			        }
				 }
			}
			catch(Exception ex)
			{
				LOG.error("解析高级搜索自定义查询条件时发生异常！", ex);
			}
		}
		
		String qhql = hql + " order by d.createTime desc";
		Query query = gdao.getSession().createQuery(qhql);
		// Positional parameters are bound by index in the order their "?" marks were appended: the
		// four base ones first, then the conditions.
		for(int i=0;i<hqlParams.size();i++)
		{
			query.setParameter(i, hqlParams.get(i));
		}
		for(String  name: nameParams.keySet())
		{
			query.setParameterList(name, nameParams.get(name));
		}
		Integer page = paramsVo.getPage();
		Integer rows = paramsVo.getRows();
		page = page == null?0:page;
		rows = rows == null?50:rows;  
		// Pages count from 1: for example page 3 with 50 rows starts at record 100, while page 0
		// or 1 starts at 0. A negative row count disables paging, and the default page size is 50.
		if(rows >= 0)
		{
		   //页码从1开始，换算为起始记录的位置
		   if(page<=1)
		   {
			   page=1;
		   }
		   page = page-1;
		   if(page!=0)
		   {
			   page = rows*page;
		   }
		   query.setFirstResult(page);
		   query.setMaxResults(rows);  
		}
		List<DatDocument> doclist = query.list();
		
		// The count reuses the same HQL and bindings, without ordering or paging, and stores the
		// total on paramsVo.
		String chql = "select count(*) "+hql;
	    Query countQuery = gdao.getSession().createQuery(chql);
	    for(int i=0;i<hqlParams.size();i++)
		{
	    	countQuery.setParameter(i, hqlParams.get(i));
		}
		for(String  name: nameParams.keySet())
		{
			countQuery.setParameterList(name, nameParams.get(name));
		}
	    long count = (Long)countQuery.uniqueResult();
	    paramsVo.setTtlCount(count);
	    
	    return doclist;
	}
	
		/**
		 * 将数据文档的表单数据与它的动态表格数据合并，明细显示方式时每行表格数据与表单数据合并为一条记录
		 * @param paramsVo 通用查询参数VO对象
		 * @param doclist 数据文档列表
		 * @return 合并后的数据
		 */
		private List<Map<String,Object>>  combineDatDocAndTableRow(FormDocSearchTagVO paramsVo, List<DatDocument>  doclist) 
		{
			List<Map<String,Object>>  resultList = new ArrayList<Map<String,Object>>();

			
			// Table rows are fetched only when table fields are configured and the display type is
			// DETAILS; otherwise the list stays empty.
			List<DatTableRow> dyntabrowList = new ArrayList<DatTableRow>();
			if(!CollectionUtils.isEmpty(paramsVo.getTableFields())  && 
				FormDocumentSearchTag.DataShowType.DETAILS.toString().equals(paramsVo.getDataShowType()))
			{
				String tabhql = "from DatTableRow dt where dt.datDocument in (:doclist) and dt.tableId in (:tableIds)  order by dt.tableId, dt.sortNum";
		    	Query tabquery = this.gdao.getSession().createQuery(tabhql);
		    	tabquery.setParameterList("doclist", doclist);
		    	tabquery.setParameterList("tableIds", paramsVo.getTableFields().keySet());
		    	dyntabrowList = tabquery.list();
			}
		 
	        for(DatDocument datdoc: doclist)
	        {
	        	String documentId = datdoc.getDocumentId();
	        	Map<String, Object> formDatas = XmlDataUtils.pickFieldInDocumentData(datdoc, paramsVo.getFormFields());
	        	
	        	//没有表格数据或非明细显示方式时只返回表单数据
	        	if(dyntabrowList.isEmpty() ||  !FormDocumentSearchTag.DataShowType.DETAILS.toString().equals(paramsVo.getDataShowType()))
	        	{
	        		resultList.add(formDatas);
	        	}
	        	else
	        	{
	        		// A document with none of the fetched rows still yields one form-only record.
	        		if(dyntabrowList.stream().noneMatch(tabrow -> documentId.equals(tabrow.getDatDocument().getDocumentId())))
		        	{
		        		resultList.add(formDatas);
		        	}
		        	else
		        	{
		        		// Each row of each configured table becomes a record: the form fields
		        		// overlaid with that row's picked fields, with row values winning on name
		        		// clashes.
		        		for(String tableId: paramsVo.getTableFields().keySet())
		        		{
		        			//处理数据文档下的多种表格数据，每行表格数据与表单数据合并为一条记录
		        			List<String> tmpTableFields = paramsVo.getTableFields().get(tableId);
		        			Set<String> tableFieldSet = new HashSet<String>();
		        			tableFieldSet.addAll(tmpTableFields);
		        			dyntabrowList.stream().filter(tabrow -> {
	    	        		//挑选出属于当前文档和当前表格的行
	    	        		return documentId.equals(tabrow.getDatDocument().getDocumentId()) && tableId.equals(tabrow.getTableId());
	    	        	    }).forEach(tabrow->{
	    	        	    	    HashMap<String, Object> clonemap = new HashMap<String, Object>();
	    	        	    	    clonemap.putAll(formDatas);
	    	        	    	    Map<String, Object> tablePickData = XmlDataUtils.pickFieldInTableData(tabrow, tableFieldSet);
	    	        	    	    clonemap.putAll(tablePickData);
	    	        	    	    resultList.add(clonemap);
	    	        	    });
		        		}
		        	}	        		
	        	}
	        }
		   
			return resultList;
		}
		
		
		/**
		 * 数据业务模块的权限控制，根据流程当前任务节点的授权配置进行控制，
		 * @param documentId 文档ID
		 * @param taskId 任务ID
		 * @param data 原文档数据
         * @param empNum 用户当前待办任务的员工工号
		 * @return 返回数据，隐藏模块的字段数据已被脱敏
		 * @throws Exception 异常信息
		 */
		public Map<String,Object> dataBizPanel(String documentId,String taskId,Map<String,Object> data,String empNum)throws Exception
		{
			// An unknown document, or a form with no definition, returns data unchanged.
			DatDocument doc = gdao.findById(DatDocument.class, documentId);
			BpmActivityMeta activityMeta = new BpmActivityMeta();
			List<DetFormBizPanel> hiddenBizPanels = new ArrayList<DetFormBizPanel>();
			
			if(doc!=null)
			{
				String formHql="from DetFormDefine where datApplication=? and formName=?";
				// The first form definition matching the document's application and form name is
				// used.
				List<DetFormDefine> formDefine = gdao.queryHQL(formHql, doc.getDatApplication(), doc.getFormName());
				
				if(formDefine.size()>0)
				{
					String formId = formDefine.get(0).getFormId();
					//获取表单的控件列表
					List<DetFormBizPanel> detFormBizPanels=detFormBizPanelService.listAll(formId);
					//根据控件策略进行隐藏和显示的筛选
					if(StringUtils.isNotBlank(taskId))
					{
						activityMeta = bpmActivityMetaService.getActivityByTaskId(taskId, documentId);
					}
					for (DetFormBizPanel detFormBizPanel : detFormBizPanels) 
					{
						//收集隐藏的控件
						String mode = detFormBizPanelService.bizpanelCTL(activityMeta, detFormBizPanel.getBizpanelId(), documentId, empNum);
						if("hidden".equals(mode))
						{
							hiddenBizPanels.add(detFormBizPanel);
						}
					}
					//隐藏的控件通过与表单控件关联筛选出字段将其数据变为脱敏数据
					for (DetFormBizPanel formBizPanel : hiddenBizPanels) 
					{
						String hql ="from DetFormField where detFormDefine=? and bizpanelId=?";
						List<DetFormField> detFormFields = gdao.queryHQL(hql, formDefine.get(0), formBizPanel.getBizpanelId());
						for (DetFormField detFormField : detFormFields) 
						{
							// Every field bound to a hidden panel is set to "******" in the
							// caller's own map, adding the key if it was absent; the same map
							// object is returned.
							data.put(detFormField.getFieldName(), "******");
						}
					}
					
					return data;
				}
			}
			
			return data;
		}

}
//end of DatDocumentService
