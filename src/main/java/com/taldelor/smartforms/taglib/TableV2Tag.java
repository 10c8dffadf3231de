/*
 * Renders a dynamic table JSP tag by collecting normalized tag attributes and stored row data into
 * a map, merging it into the TableV2.ftl template, and writing the HTML to the page. When
 * serverRender is "true", renderTableBody parses the template output with Jsoup and clones the
 * tbody once per stored row. It fills each clone's form controls with that row's values, renames
 * and re-ids them per row, and sets a rowgroup attribute on the tbody's child nodes. It then
 * optionally passes the row to a Java or Groovy row renderer. The concatenated rows replace the
 * first tbody body of the template output.
 */
package com.taldelor.smartforms.taglib;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.extproperty.ITableV2RowRenderer;
import com.taldelor.smartforms.service.DatTableRowService;
import com.taldelor.smartforms.service.GroovyEngineService;
import com.taldelor.smartforms.utils.FreeMarkUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class TableV2Tag extends AbstractDynamicAttrsComponent {
	private static final Logger LOG = LoggerFactory.getLogger(TableV2Tag.class);

	@Override
	public void doTag() throws JspException, IOException {
    	Map<String, Object> dataMap = new HashMap<>();

    	try {
        	// If init fails the error is logged and the tag writes nothing at all.
        	init();
		} catch (SmartformsException e) {
			LOG.error("动态表格V2控件渲染时发生异常！", e);
			return;
		}

        JspWriter out = this.pageContext.getOut();

    	String ctxPath = this.request.getContextPath().trim();
    	// Guarantees a trailing slash, e.g. "/app" becomes "/app/", while "/" stays "/".
    	ctxPath = ctxPath.endsWith("/") ? ctxPath : ctxPath + "/";
        dataMap.put("ctxPath", ctxPath);

        // This request attribute is shared by every table tag on the same request, so only the
        // first one asks the template to include the table scripts.
        String tableScripts = (String)this.request.getAttribute("__loadedTableScripts");

        if(StringUtils.isBlank(tableScripts)) {
        	//第一次加载，则引入脚本文件
            dataMap.put("addTableScripts", "true");
            this.request.setAttribute("__loadedTableScripts", "true");
        }else {
            dataMap.put("addTableScripts", "false");
        }

        // Concatenating with "" turns a missing attribute into the text "null", which is why the
        // checks below also compare against "null"; serverRender, rowRenderer and afterRender are
        // cast instead and stay null when absent.
        String cssStyle = this.attributes.get("cssstyle") + "";
        String cssClass = this.attributes.get("cssclass") + "";
        String id = this.attributes.get("id") + "";
        String name = this.attributes.get("name") + "";
        String autoId = this.attributes.get("autoid") + "";
        String autoEdit = this.attributes.get("autoedit") + "";
        String autoUpdate = this.attributes.get("autoupd") + "";
        String saveFmt = this.attributes.get("savefmt") + "";
        String serverRender = (String)this.attributes.get("serverRender");
        String rowRenderer = (String)this.attributes.get("rowRenderer");
        rowRenderer = StringUtils.isBlank(rowRenderer) ? "" : rowRenderer;
        String afterRender = (String)this.attributes.get("afterRender");
        afterRender = StringUtils.isBlank(afterRender) ? "" : afterRender;

        // The id is mandatory because it names the data, save-format and tbody selector used
        // below.
        if(StringUtils.isBlank(id) || "null".equalsIgnoreCase(id)){
            throw new JspException("必须给表格控件定义ID属性！");
        }

        dataMap.put("dataId", "__dyntab_v2_data__" + id);
        if(StringUtils.isBlank(name) || "null".equalsIgnoreCase(name)) {
            name = "name";
        }
        dataMap.put("dataName", "__dyntab_v2_data__" + name);
        if(StringUtils.isBlank(cssStyle) || "null".equalsIgnoreCase(cssStyle)) {
        	cssStyle = "";
        }
        dataMap.put("cssStyle", cssStyle);
        if(StringUtils.isBlank(cssClass) || "null".equalsIgnoreCase(cssClass)) {
        	cssClass = "table table-bordered";
        }
        dataMap.put("cssClass", cssClass);

        if(StringUtils.isNotBlank(autoId) && "enabled".equalsIgnoreCase(autoId)){
            autoId = "enabled";
        }else {
            autoId = "disabled";
        }
        dataMap.put("autoIncreaseId", autoId);

        if(StringUtils.isNotBlank(autoEdit) && "enabled".equalsIgnoreCase(autoEdit)){
            autoEdit = "enabled";
        }else {
            autoEdit = "disabled";
        }
        dataMap.put("autoEdit", autoEdit);

        // Unlike autoid and autoedit, autoupd defaults to enabled and is disabled only by an
        // explicit other value.
        if(StringUtils.isBlank(autoUpdate) || "null".equalsIgnoreCase(autoUpdate) || "enabled".equalsIgnoreCase(autoUpdate)){
            autoUpdate = "enabled";
        }else {
            autoUpdate = "disabled";
        }
        dataMap.put("autoUpdate", autoUpdate);

        // Any value other than "json" (case-insensitive), including a missing one, falls back to
        // xml.
        if(StringUtils.isBlank(saveFmt) || "null".equalsIgnoreCase(saveFmt)) {
            saveFmt = "xml";
        }else {
        	if("json".equalsIgnoreCase(saveFmt)) {
        		saveFmt = "json";
        	}else {
        		saveFmt = "xml";
        	}
        }
        dataMap.put("saveFmt", saveFmt);
        dataMap.put("saveFmtName", "__dyntab_v2_savefmt__" + id);

        // Only the exact lowercase string "true" enables server rendering.
        serverRender = "true".equals(serverRender) ? "true" : "false";
        dataMap.put("serverRender", serverRender);
        dataMap.put("afterRender", afterRender);
        if("false".equals(serverRender)) {
        	//不在服务器端渲染时，清空行渲染器
        	rowRenderer = "";
        }

        String documentId = (String)this.request.getAttribute("docUid");
        DatTableRowService datTableRowService =
                (DatTableRowService) wac.getBean("datTableRowService", DatTableRowService.class);

        // Rows are looked up by the request's docUid attribute and the table id.
        List<Map<String, Object>> tableData = datTableRowService.getTableDatas(documentId, id);
        String data = "";
        if(!tableData.isEmpty()) {
        	// Pretty-printed JSON of the stored rows; an empty list is sent as "[]".
        	data = JSON.toJSONString(tableData, true).toString();
        }else {
        	data = "[]";
        }

        dataMap.put("tableId", id);
        dataMap.put("tableData", data);

        StringWriter strwBody = new StringWriter();
        if (getJspBody() != null) {
            getJspBody().invoke(strwBody);
        }
        String tableContent = strwBody.toString();
        dataMap.put("tableContent", tableContent);
        // The inner HTML of the body's first tbody becomes the client-side row template.
        dataMap.put("tbodyTplHtml", this.createRowTemplate(tableContent));

        //无数据时新增行控件rowgroup的起始值
        int rowIncNum = 2;
        // With no rows the counter starts at 2; with 3 stored rows it is 4.
        if(CollectionUtils.isEmpty(tableData)) {
        	dataMap.put("incRowNum", rowIncNum);
        }else {
        	//根据现有数据数量，计算自动增加行控件Rowgroup的值
        	dataMap.put("incRowNum", tableData.size() + 1);
        }

        String html = (new FreeMarkUtil()).getHtml("TableV2.ftl", dataMap);

        if("true".equals(serverRender)) {
        	//在服务器端进行表格数据的渲染，这里的渲染是把数据渲染为表单控件的值
            String newbody = this.renderTableBody(id, html, tableData, dataMap, rowRenderer, documentId);

            if(StringUtils.isNotBlank(newbody)) {
                // Lazy match of everything between the first "<tbody>" and the following
                // "</tbody>"; a tbody with attributes does not match.
                Pattern patTbody = Pattern.compile("(?<=<tbody>)[\\w\\W]*?(?=</tbody>)");
                // Escapes $ and backslashes so replaceFirst inserts the rendered rows literally.
                newbody = Matcher.quoteReplacement(newbody);
                Matcher matcher = patTbody.matcher(html);
                html = matcher.replaceFirst(newbody);
                out.println(html);
            }else {
                // A blank result (no rows, or a parse failure) leaves the template output
                // unchanged.
                out.println(html);
            }
        }else {
            out.println(html);
        }
    }

    /**
     * Returns "" when the content has no attribute-free tbody.
     */
    private String createRowTemplate(String tableContent){
        String tplHtml = "";

        Pattern patTbody = Pattern.compile("(?<=<tbody>)[\\w\\W]*?(?=</tbody>)");
        Matcher matcher = patTbody.matcher(tableContent);
        if(matcher.find()){
            tplHtml = matcher.group(0);
        }

        return tplHtml;
    }

    /**
     * Returns the concatenated HTML of all rendered rows, or "" when the template is blank, there
     * is no data, or parsing fails.
     */
    private String renderTableBody(String tableId, String tableHtml, List<Map<String, Object>> tableDataSource,
    		Map<String, Object> tableProps, String rowRenderer, String documentId){
    	String renderedHtml = "";
    	if(StringUtils.isBlank(tableHtml) || CollectionUtils.isEmpty(tableDataSource)) {
    		return renderedHtml;
    	}

    	Method mdRowRender = null;
    	Object objInst = null;
    	GroovyEngineService groovyEngineService = (GroovyEngineService)this.wac.getBean(GroovyEngineService.class);
        // Values starting with "GroovyScript" go to the Groovy engine per row; anything else is
        // treated as a class name instantiated once for all rows.
        if(StringUtils.isNotBlank(rowRenderer) && !rowRenderer.startsWith("GroovyScript")) {
        	try {
            	Class<?> clz = Class.forName(rowRenderer);
                objInst = clz.newInstance();
                if(objInst instanceof ITableV2RowRenderer) {
                	// The render method is looked up by exact parameter types; if loading,
                	// instantiation or lookup fails, mdRowRender stays null and rows are emitted
                	// without the renderer.
                	mdRowRender = objInst.getClass().getDeclaredMethod("render", HttpServletRequest.class,
                    		String.class, String.class, Elements.class, Map.class, int.class);
                }else {
                	LOG.error(new StringBuilder("动态表格V2行渲染器不是ITableV2RowRenderer接口的实现类！className=").append(rowRenderer).toString());
                }

			} catch (Exception ex) {
				LOG.error("初始化动态表格V2行渲染器时发生异常", ex);
			}
        }

        String autoEdit = (String)tableProps.get("autoEdit");

        //把表格的字符串加上DIV容器，便于解析
        String fullTableHtml = new StringBuilder("<html><body><div>").append(tableHtml).append("</div></body></html>").toString();
        // Matches ids such as "amt_1", a word followed by an underscore and digits, anywhere in
        // the id.
        Pattern autoIncPattern = Pattern.compile("\\w+_\\d+", Pattern.CASE_INSENSITIVE);
        // Row counter used for name and id suffixes; the first row uses 2.
        int incRowNum = 2;
        try {
        	//解析表格的TBODY，作为行模板
    		Document htmldoc = Jsoup.parse(fullTableHtml);
    		// The tbody elements inside the table with this id serve as the row template.
    		Elements rowTplHtml = htmldoc.select(new StringBuilder("table#").append(tableId).append(" tbody").toString());

    		int rowIndex = 0;//当前渲染的行索引
    		     //遍历所有行数据，处理每一行数据对应的控件的值（一行数据，可能有多个值）
        	for (Map<String, Object> rowdata : tableDataSource) {

    		    // Each row works on a fresh copy, so values from earlier rows never leak into
    		    // later ones.
    		    Elements newRowHtml = rowTplHtml.clone();//行的模板，每行都是在模板基础上进行修改，不需要重新解析

    		    Object objIdkey = rowdata.get("__rowgrpId");
    	    	String rowgrpId = objIdkey==null ?"" : objIdkey.toString();

    		    //每一行数据，遍历所有的列
    		    for (String key : rowdata.keySet()) {
    		    	// The row-group key is not a field and only feeds the rowgroup attribute.
    		    	if("__rowgrpId".equals(key)) {
    		    		continue;
    		    	}

    		    	Object fdvalObj = rowdata.get(key);
    		    	List<String> fdValues = new ArrayList<>();//保存控件的值
    		    	//预处理每一个计算字段的值，保存到List中，便于批量处理
    		    	if(fdvalObj instanceof JSONArray) {
    		    		JSONArray tmpary = (JSONArray)fdvalObj;
    		    		for (int i = 0; i<tmpary.size(); i++) {
    		    			Object tmpa = tmpary.get(i);
							fdValues.add(tmpa==null ?"" : tmpa.toString());
						}
    		    	}else if(fdvalObj instanceof org.json.JSONArray) {
    		    		org.json.JSONArray tmpary = (org.json.JSONArray)fdvalObj;
    		    		for (int i = 0; i<tmpary.length(); i++) {
    		    			Object tmpa = tmpary.opt(i);
							fdValues.add(tmpa==null ?"" : tmpa.toString());
						}
    		    	}else if(fdvalObj instanceof List) {
    		    		@SuppressWarnings("unchecked")
						List<String> tmplist = (List<String>)fdvalObj;
    		    		tmplist.forEach(val -> {
    		    			if(val==null) {
    		    				fdValues.add("");
    		    			}else {
    		    				fdValues.add(val.toString());
    		    			}
    		    		});
    		    		fdValues.addAll(tmplist);
    		    	}else {
    		    		fdValues.add(fdvalObj==null ? "" : fdvalObj.toString());
    		    	}

    		    	//处理相同key的所有控件，每个控件都要验证类型并正确设置值
    				Elements elmList =  newRowHtml.select("[name='" + key + "']");
					// Every control whose name equals the field key is filled, so a radio group or
					// repeated inputs all receive the value.
					int i,len = elmList.size();
					for (i = 0; i<len; i++){
	    				Element elm = elmList.get(i);
	    				String type = elm.attr("type");
	    				// An input without a type attribute is treated as text.
	    				type = StringUtils.isBlank(type) ? "text" : type;
	    				boolean isctrl = false;

	    				String ctrlVal = "";
	    				switch (elm.tagName().toLowerCase()) {
							case "input":
								isctrl = true;
								// A radio or checkbox is checked only when its own non-blank value
								// is among the field's values.
								if("radio".equals(type) || "checkbox".equals(type)) {
									ctrlVal = elm.val();
									if(StringUtils.isNotBlank(ctrlVal) &&
											CollectionUtils.contains(fdValues.iterator(), ctrlVal)) {
										elm.attr("checked", true);
									}
								}else if("text".equals(type) || "hidden".equals(type)) {
									// Text and hidden inputs take only the first value; other
									// input types keep their template value.
									elm.val(fdValues.size()>0 ? fdValues.get(0) : "");
								}
								break;
							case "textarea":
								isctrl = true;
								elm.val(fdValues.size()>0 ? fdValues.get(0) : "");
								break;
							case "select":
								isctrl = true;
								// Each option whose value matches one of the field's values is
								// marked selected, so multi-selects can mark several.
								if(fdValues.size() == 1){
									elm.select("option").stream().filter(o -> fdValues.get(0).equals(o.attr("value"))).forEach(o -> o.attr("selected", "selected"));
								}else if(fdValues.size() > 1){
									fdValues.stream().forEach(val -> elm.select("option").stream().filter(o -> val.equals(o.attr("value"))).forEach(o -> o.attr("selected", "selected")));
								}
								break;
							default:
								break;
						}

	    				if(isctrl) {
							// Controls are disabled unless autoEdit was normalized to "enabled".
							if(!"enabled".equals(autoEdit)) {
								elm.attr("disabled", true);
							}

							//设置控件名称和动态Id
							String ctrlName = elm.attr("name");
							if(StringUtils.isNotBlank(ctrlName)) {
								// Appends a full-width "＃" and the row counter, e.g. "amt" on the
								// first row becomes "amt＃2".
								elm.attr("name", ctrlName + "＃" + incRowNum);

								//设置控件的id值，如果有id属性，则继续后缀处理，如果不是 ${name}_数字 格式，则忽略
								String ctrlId = elm.id();
								if(StringUtils.isNotBlank(ctrlId)) {
									Matcher matcher = autoIncPattern.matcher(ctrlId);
									if(matcher.find()) {
										int pos = ctrlId.lastIndexOf("_");
										// Replaces everything after the last underscore with the
										// counter minus one, e.g. "amt_1" becomes "amt_2" on the
										// second row.
										ctrlId = ctrlId.substring(0, pos+1) + (incRowNum-1);
										elm.attr("id", ctrlId);
									}
								}
							}
	    				}
					}//end 处理相同key的所有控件
    		    }//end 处理一行数据的所有项


    		    //为每一行的所有子节点定义Rowgroup属性
    	    	newRowHtml.first().childNodes().forEach(node -> node.attr("rowgroup", rowgrpId));

        		//行渲染完成后触发行渲染器
        		if(StringUtils.isNotBlank(rowRenderer)) {
        			// A Groovy renderer edits the row elements in place before they are
        			// serialized, while a Java renderer's returned string replaces the row, with
        			// null giving an empty row. If either throws, the error is logged, that row
        			// adds nothing, and the counters still advance.
        			try {
        				if(rowRenderer.startsWith("GroovyScript")) {
        					groovyEngineService.execute(rowRenderer, request, documentId, tableId, newRowHtml, rowdata, rowIndex);
        					renderedHtml += newRowHtml.html();
        				}else {
        					if(mdRowRender != null && objInst != null) {
        						String rowhtml = (String)mdRowRender.invoke(objInst, request, documentId, tableId, newRowHtml, rowdata, rowIndex);
        						rowhtml = rowhtml==null ? "" : rowhtml;
                				renderedHtml +=  rowhtml;
        					}else {
                				renderedHtml += newRowHtml.html();
        					}
        				}
					} catch (Exception e) {
						LOG.error("动态表格V2控件触发行渲染器时发生异常！", e);
					}
        		}else {
    				renderedHtml += newRowHtml.html();
        		}

            	// Advanced for every row, including rows whose renderer failed, so suffixes follow
            	// the data order.
            	incRowNum ++;
            	rowIndex++;
        	}//end 遍历所有行

        	return renderedHtml;
        } catch (Exception ex) {
        	// Any parse or processing error discards every row rendered so far.
        	LOG.error("解析表格TBody的Html内容时发生异常！", ex);
        	renderedHtml = "";
        }

    	return renderedHtml;
    }
}
