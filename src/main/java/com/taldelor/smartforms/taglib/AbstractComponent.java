/*
 * Base class for the JSP simple tags that render form controls. init() takes the Spring context,
 * request, response and document service from the page, finds the current document, and binds the
 * control's value from the root child element whose tag equals the control name. A subclass builds
 * its edit HTML and calls renderHTML(), which applies the enclosing BpmBizPanelTag's mode, chooses
 * between read and edit output, and writes the result. renderHTML relies on the docExist and
 * modeValue that init sets, so init must run first. After writing, it clears the per-render state.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.DatSystemMeta;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.extproperty.ISmartCtrlExtProperty;
import com.taldelor.smartforms.service.DatApplicationService;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.DatSystemMetaResourceService;
import com.taldelor.smartforms.service.GroovyEngineService;
import com.taldelor.smartforms.service.InternationContextService;
import com.taldelor.smartforms.taglib.lombardi.BpmBizPanelTag;
import com.taldelor.smartforms.utils.XmlDataUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SOT表单控件标签基类
 * 1.init()准备渲染环境：spring上下文、页面上下文、请求/响应、当前文档（request属性docUid），并按控件name从文档XML数据中绑定控件的值
 * 2.panelInit()按所在的业务控制块（BpmBizPanelTag）决定控件是否显示、是否只读
 * 3.renderHTML()按文档模式（新建/阅读/编辑）输出编辑态HTML或阅读态文本
 */
public abstract class AbstractComponent extends SimpleTagSupport implements IMuiThemeSupport {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractComponent.class);

	/** 多值字段在文档数据中的分隔占位符 */
	private static final String LIST_SEPARATOR = "###@@@@###";

	/**
	 * spring注入上下文
	 */
	protected WebApplicationContext wac;
	/**
	 * 页面上下文
	 */
	protected PageContext pageContext;
	/**
	 * 请求上下文
	 */
	protected HttpServletRequest request;
	/**
	 * 响应上下文
	 */
	protected HttpServletResponse response;

	protected DatDocumentService datDocumentService;
	protected DatApplicationService datApplicationService;

	/** 当前文档ID（request属性docUid） */
	protected String documentId;
	/** 当前应用ID（request属性appId） */
	protected String appId;

	// JSP标签属性
	protected String id;
	protected String name;
	/** 控件的值：文档存在时取文档中name字段的内容，否则取标签value属性；双引号转义为&amp;quot; */
	protected String value;
	protected String cssclass;
	protected String cssstyle;
	protected String title;
	/** 追加到控件HTML上的属性文本 */
	protected String htmlattrs;
	/** 只读条件：true/readonly，或ISmartCtrlExtProperty实现类名，或GroovyScript开头的Groovy脚本名 */
	protected String readonly;
	/** 绑定的系统数据资源名，其元数据名称是国际化key */
	protected String bindingKey;
	/** 绑定的系统数据资源名 */
	protected String bindingResource;

	// 渲染状态
	/** 控件在文档中的原始值（未转义），阅读模式下显示 */
	protected String checkedValue;
	/** 打开模式，取自请求参数mode（edit/read），业务控制块为只读时为read */
	protected String modeValue;
	/** 当前文档是否已存在（已保存过） */
	protected boolean docExist = false;
	/** 文档中该字段的值类型（vtype属性）：list为多值，value为单值 */
	protected String vtype;
	/** 是否显示，所在业务控制块为hidden时为false */
	protected boolean visible = true;

	/**
	 * Subclasses produce the control here. They typically call init() and then renderHTML() with
	 * their own edit HTML.
	 */
	@Override
	public abstract void doTag() throws JspException, IOException;

	/**
	 * 初始化：获取spring上下文、页面上下文、请求响应对象、文档服务，并从当前文档数据中绑定控件的值
	 * @throws SmartformsException 找不到spring上下文或读取文档数据失败时
	 */
	public void init() throws SmartformsException {
		// The cast assumes the tag runs inside a servlet JSP page, where the JspContext is a
		// PageContext.
		pageContext = (PageContext) getJspContext();
		ServletContext servletContext = pageContext.getServletContext();
		// This reads the root web application context. A missing context stops rendering with an
		// exception instead of failing later on bean lookups.
		wac = WebApplicationContextUtils.getWebApplicationContext(servletContext);
		if (wac == null) {
			throw new SmartformsException("找不到Spring的WebApplicationContext！");
		}
		request = (HttpServletRequest) pageContext.getRequest();
		response = (HttpServletResponse) pageContext.getResponse();
		datDocumentService = wac.getBean("datDocumentService", DatDocumentService.class);
		datApplicationService = wac.getBean("datApplicationService", DatApplicationService.class);

		// A documentId that was already set is kept. The request attribute docUid is only a
		// fallback when none was given.
		if (StringUtils.isBlank(documentId)) {
			documentId = requestAttr("docUid");
		}
		appId = requestAttr("appId");
		// The mode parameter can be null. In that case renderHTML chooses read or edit from
		// whether the document already exists.
		modeValue = request.getParameter("mode");
		// These are reset before the document is read, so values from an earlier render cannot
		// leak into this one.
		visible = true;
		docExist = false;
		vtype = null;

		// 默认值取标签属性
		String rawValue = value == null ? "" : value;
		try {
			DatDocument doc = datDocumentService.load(documentId);
			if (doc != null) {
				docExist = true;
				// Only a direct child of the document's root element with the exact control name
				// counts. If no element matches, the tag's own value attribute stays as the value.
				Element field = findField(doc, name);
				if (field != null) {
					rawValue = field.getTextContent();
					// A DOM getAttribute of a missing attribute yields an empty string, so a blank
					// vtype is normalised to null.
					rawValue = rawValue == null ? "" : rawValue;
					String fieldVtype = field.getAttribute("vtype");
					vtype = StringUtils.isBlank(fieldVtype) ? null : fieldVtype;
				}
			}
		} catch (RuntimeException e) {
			// Only runtime failures from loading or walking the document are wrapped here. They
			// carry the document id and field name.
			throw new SmartformsException("读取文档数据失败！documentId=" + documentId + ", name=" + name, e);
		}
		// checkedValue keeps the raw text for read mode. value replaces only double quotes, so a"b
		// becomes a&quot;b and can sit inside a double-quoted HTML attribute.
		checkedValue = rawValue;
		value = rawValue.replace("\"", "&quot;");
	}

	/**
	 * 应用所在业务控制块的模式：hidden时不显示，read时只读
	 */
	public void panelInit() {
		// Visibility is reset here, so a hidden state only holds while the nearest enclosing
		// BpmBizPanelTag says hidden. Any panel mode other than hidden or read leaves modeValue as
		// it is.
		visible = true;
		JspTag panel = findAncestorWithClass(this, BpmBizPanelTag.class);
		if (panel != null) {
			String panelMode = ((BpmBizPanelTag) panel).getModeState();
			if ("hidden".equals(panelMode)) {
				visible = false;
			} else if ("read".equals(panelMode)) {
				modeValue = "read";
			}
		}
	}

	/**
	 * 输出控件：编辑模式输出renderHtml，阅读模式输出renderText；不显示时不输出
	 * @param wac spring上下文
	 * @param documentId 文档ID
	 * @param renderHtml 编辑模式下的控件HTML
	 * @param request 请求
	 * @param checkedValue 控件原始值，renderText为null时阅读模式显示它
	 * @param renderText 阅读模式下显示的内容
	 * @param pageContext 页面上下文
	 */
	public void renderHTML(WebApplicationContext wac, String documentId, String renderHtml,
			HttpServletRequest request, String checkedValue, String renderText, PageContext pageContext)
			throws IOException {
		// The panel mode is applied here, just before output, so it overrides the request's mode
		// parameter.
		panelInit();
		if (renderText == null) {
			// The default read-mode text is the escaped raw value, so <b> is shown as &lt;b&gt;
			// and not as markup.
			renderText = checkedValue == null ? "" : StringEscapeUtils.escapeHtml4(checkedValue);
		}
		if (renderHtml == null) {
			renderHtml = "";
		}
		if (visible) {
			// mode=read always reads, and mode=edit always edits. With no mode or another value,
			// an existing document reads and a new document edits. For example, an existing
			// document opened with no mode parameter renders renderText.
			boolean readMode = "read".equalsIgnoreCase(modeValue)
					|| (docExist && !"edit".equalsIgnoreCase(modeValue));
			// The readonly condition is only evaluated when the control would otherwise be
			// editable, which saves running a script or class needlessly.
			if (!readMode && StringUtils.isNotBlank(readonly)) {
				readMode = readOnlyDynamic(wac, documentId, request);
			}
			String html = readMode ? renderText : renderHtml;
			// 将多值占位符 ###@@@@### 还原为分号
			html = html.replace(LIST_SEPARATOR, ";");
			// 移动端MUI主题：控件包裹在mui-input-row中
			if ("yes".equals(requestAttr(request, "__mobile_flag")) && muiSupport()) {
				StringBuilder mui = new StringBuilder("<div class=\"mui-input-row\">");
				if (StringUtils.isNotBlank(getTitle())) {
					mui.append("<label>").append(getTitle()).append("</label>");
				}
				html = mui.append(html).append("</div>").toString();
			}
			JspWriter out = pageContext.getOut();
			out.println(html);
		}
		// These are cleared even when nothing was written. A second renderHTML on the same
		// instance without init or setReadonly therefore sees no mode, no document and no readonly
		// condition.
		docExist = false;
		modeValue = null;
		readonly = null;
		vtype = null;
	}

	/**
	 * 计算只读条件（readonly属性）：true/readonly为只读；否则执行同名Groovy脚本（GroovyScript开头）
	 * 或ISmartCtrlExtProperty实现类，返回true（或"true"）时只读
	 */
	public boolean readOnlyDynamic(WebApplicationContext wac, String documentId, HttpServletRequest request) {
		if (StringUtils.isBlank(readonly)) {
			return false;
		}
		// The condition is trimmed and compared without case, so " TRUE " and "Readonly" both mean
		// read-only.
		String cond = readonly.trim();
		if ("true".equalsIgnoreCase(cond) || "readonly".equalsIgnoreCase(cond)) {
			return true;
		}
		if ("false".equalsIgnoreCase(cond)) {
			return false;
		}
		Object result = null;
		try {
			// Any value that starts with GroovyScript is passed whole to the Groovy engine as the
			// script to run, together with the context, document id and request.
			if (cond.startsWith("GroovyScript")) {
				GroovyEngineService groovyEngineService = wac.getBean("groovyEngineService", GroovyEngineService.class);
				result = groovyEngineService.execute(cond, wac, documentId, request);
			} else {
				// Any other value is taken as a fully qualified class name. A new instance is made
				// through its no-argument constructor on each evaluation.
				Object obj = Class.forName(cond).newInstance();
				if (obj instanceof ISmartCtrlExtProperty) {
					result = ((ISmartCtrlExtProperty) obj).execute(wac, documentId, request);
				} else {
					LOG.error("只读条件类不是ISmartCtrlExtProperty接口的实现类！className=" + cond);
				}
			}
		} catch (Exception e) {
			// Failures are only logged, and result stays null, so a broken condition leaves the
			// control editable.
			LOG.error("计算控件只读条件时发生异常！readonly=" + cond, e);
		}
		// A Boolean result is used directly. Other results count only when their text is "true",
		// so the String "TRUE" is read-only while Integer 1 is not.
		if (result instanceof Boolean) {
			return (Boolean) result;
		}
		return result != null && "true".equalsIgnoreCase(String.valueOf(result));
	}

	/**
	 * 控件基础属性：id、name、class、style、title
	 */
	public String getBaseFieldsStyles() {
		// Each non-blank attribute is written with spaces around it. For example, id a and name b
		// give ` id="a"  name="b" `. htmlattrs is not included here.
		StringBuilder sb = new StringBuilder();
		if (StringUtils.isNotBlank(getId())) {
			sb.append(" id=\"").append(getId()).append("\" ");
		}
		if (StringUtils.isNotBlank(getName())) {
			sb.append(" name=\"").append(getName()).append("\" ");
		}
		if (StringUtils.isNotBlank(cssclass)) {
			sb.append(" class=\"").append(cssclass).append("\" ");
		}
		if (StringUtils.isNotBlank(getCssstyle())) {
			sb.append(" style=\"").append(getCssstyle()).append("\" ");
		}
		if (StringUtils.isNotBlank(getTitle())) {
			sb.append(" title=\"").append(getTitle()).append("\" ");
		}
		return sb.toString();
	}

	/**
	 * 读取绑定的系统数据资源下的元数据
	 * @param resourceName 资源名称
	 */
	public List<DatSystemMeta> getBindingData(String resourceName) {
		// A blank name returns an empty list without touching wac. Otherwise init() must have run,
		// because wac is only set there.
		if (StringUtils.isBlank(resourceName)) {
			return new ArrayList<DatSystemMeta>();
		}
		// The resource service is looked up by type, not by bean name.
		DatSystemMetaResourceService resourceService = wac.getBean(DatSystemMetaResourceService.class);
		return resourceService.getSystemMeta(resourceName);
	}

	/**
	 * 按当前语言取国际化key的内容，取不到时返回key本身
	 */
	public String getBindingKeyData(String key) {
		if (StringUtils.isBlank(key)) {
			// A blank key, including null, comes back unchanged, and no bean lookup happens.
			return key;
		}
		InternationContextService internationContextService =
				wac.getBean("internationContextService", InternationContextService.class);
		// The message context is initialised from the current request on every call before the key
		// is resolved.
		internationContextService.initContext(request, null, null, null);
		return internationContextService.getMessage(key);
	}

	/**
	 * 读取文档数据（root节点下的字段，每个字段为含content、vtype等键的JSON对象）
	 * @return 文档不存在或无root时返回null
	 */
	public JSONObject getSelectValue(DatDocumentService datDocumentService, String documentId) {
		DatDocument doc = datDocumentService.load(documentId);
		if (doc == null || doc.getDocumentData() == null) {
			return null;
		}
		// The DOM is serialised to text and converted with org.json XML. Each child of root
		// becomes a key, with attributes as keys and text under "content".
		JSONObject jsoDocData = XML.toJSONObject(XmlDataUtils.toString(doc.getDocumentData()));
		// optJSONObject gives null when root is missing or is not an object. An empty <root/>
		// becomes an empty string, so it also gives null.
		return jsoDocData.optJSONObject("root");
	}

	/**
	 * 读取文档中某字段的JSON文本，如{"content":"...","vtype":"value","datatype":"text"}
	 * @return 文档或字段不存在时返回null
	 */
	public String getSelectValue(DatDocumentService datDocumentService, String documentId, String field) {
		JSONObject root = getSelectValue(datDocumentService, documentId);
		if (root == null || StringUtils.isBlank(field) || !root.has(field)) {
			return null;
		}
		// org.json turns an element with text and no attributes into a bare value. For example,
		// <title>abc</title> gives "abc", which is wrapped as {"content":"abc"} so every field has
		// the same shape.
		Object fieldValue = root.get(field);
		if (fieldValue instanceof JSONObject) {
			return fieldValue.toString();
		}
		JSONObject wrap = new JSONObject();
		wrap.put("content", String.valueOf(fieldValue));
		return wrap.toString();
	}

	/**
	 * 是否支持MUI主题，默认支持
	 */
	@Override
	public boolean muiSupport() {
		// Subclasses override this to return false and skip the mobile mui-input-row wrapper.
		return true;
	}

	/** 文档XML数据root下名为fieldName的元素 */
	private static Element findField(DatDocument doc, String fieldName) {
		// A blank field name, or a document without XML data or a root element, yields null.
		if (StringUtils.isBlank(fieldName) || doc.getDocumentData() == null
				|| doc.getDocumentData().getDocumentElement() == null) {
			return null;
		}
		// Only the root's direct children are searched. If names repeat, the first match in
		// document order wins.
		NodeList children = doc.getDocumentData().getDocumentElement().getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			// Text, whitespace and comment nodes between fields are skipped, because only element
			// nodes are compared.
			if (node.getNodeType() == Node.ELEMENT_NODE && fieldName.equals(node.getNodeName())) {
				return (Element) node;
			}
		}
		return null;
	}

	/**
	 * This uses the request field, so it is only valid after init() has set it.
	 */
	private String requestAttr(String key) {
		return requestAttr(request, key);
	}

	/** 请求属性的字符串值（地址栏参数放入模型时为String[]，取第一个） */
	private static String requestAttr(HttpServletRequest request, String key) {
		// An attribute holding a String array yields its first item, and an empty array yields
		// null. Any other object yields its toString().
		Object attr = request.getAttribute(key);
		if (attr instanceof String[]) {
			String[] values = (String[]) attr;
			return values.length > 0 ? values[0] : null;
		}
		return attr == null ? null : attr.toString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getCssclass() {
		return cssclass;
	}

	public void setCssclass(String cssclass) {
		this.cssclass = cssclass;
	}

	public String getCssstyle() {
		return cssstyle;
	}

	public void setCssstyle(String cssstyle) {
		this.cssstyle = cssstyle;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHtmlattrs() {
		return htmlattrs;
	}

	public void setHtmlattrs(String htmlattrs) {
		this.htmlattrs = htmlattrs;
	}

	public String getReadonly() {
		return readonly;
	}

	public void setReadonly(String readonly) {
		this.readonly = readonly;
	}

	public String getBindingKey() {
		return bindingKey;
	}

	public void setBindingKey(String bindingKey) {
		this.bindingKey = bindingKey;
	}

	public String getBindingResource() {
		return bindingResource;
	}

	public void setBindingResource(String bindingResource) {
		this.bindingResource = bindingResource;
	}
}
