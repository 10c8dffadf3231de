/*
 * Loads, saves, deletes and pages through form prototype records using the inherited gdao, and
 * converts a prototype's stored HTML into sot: tags. The paged search fills in creator and updater
 * nicknames for each row. Saving checks that the code is unique before it creates or updates a
 * record. htmlToSot loads the prototype through getById, parses its content with htmlparser, and
 * rewrites the content string by replacing the markup of each matched form element.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DetFormPrototype;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.exceptions.SmartformsException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.filters.OrFilter;
import org.htmlparser.tags.InputTag;
import org.htmlparser.tags.OptionTag;
import org.htmlparser.tags.SelectTag;
import org.htmlparser.tags.Span;
import org.htmlparser.tags.TextareaTag;
import org.htmlparser.util.NodeList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.tags.form.CheckboxTag;

@Service
public class DetFormPrototypeService extends BaseDataService{
	private static final Logger LOG = LoggerFactory
			.getLogger(DetFormPrototypeService.class);

	/**
	 * The same where clause feeds both the ordered page query and the count, so "total" counts
	 * every match while "rows" holds only one page. For example, name "ab" binds "%ab%" to both
	 * placeholders and matches either code or title.
	 */
	public Map<String, Object> findByPage(int nowPage,int pageSize,String name) throws Exception {
		String queryHql = "from DetFormPrototype where 1=1";
		Long totalNum=0l;
		Object[] params=new Object[0];
		if(StringUtils.isNotBlank(name))
		{
			queryHql=queryHql+"  and (code like ? or title like ?) ";
			String likeName="%"+name+"%";
			params=new Object[]{likeName,likeName};
		}
		List<DetFormPrototype> detFormPrototypes=gdao.findByPage(queryHql+" order by updateTime desc", nowPage, pageSize, params);
		totalNum=gdao.count(queryHql, params);
		for(DetFormPrototype detFormPrototype:detFormPrototypes)
		{
		   // Each row needs two more lookups, one for the creator and one for the updater. When an
		   // employee is not found, that name field is left unset.
		   OrgEmployee creator=gdao.findById(OrgEmployee.class, detFormPrototype.getCreator());
		   if(creator!=null)
		   {
			   detFormPrototype.setCreatorName(creator.getNickName());
		   }
		   
		   OrgEmployee updateBy=gdao.findById(OrgEmployee.class, detFormPrototype.getUpdateBy());
		   if(updateBy!=null)
		   {
			   detFormPrototype.setUpdateByName(updateBy.getNickName());
		   }
		}
		Map<String, Object> map=new HashMap<>();
		map.put("total", totalNum);
		map.put("rows", detFormPrototypes);
		return map;
	}

	/**
	 * A blank prototypeId means create: the code must not exist on any row, and the id becomes
	 * "protoId:" plus a random UUID. Otherwise the code must not be used by another row. The
	 * loaded entity is overwritten except creator and createTime, which keeps the original
	 * authorship. If the id is not found, nothing is saved and no error is raised.
	 */
	public void saveOrUpdate(DetFormPrototype detFormPrototype) throws Exception {
		if(StringUtils.isBlank(detFormPrototype.getPrototypeId()))
		{
			String hql = "from DetFormPrototype where code=?";
			List<DetFormPrototype> exists = gdao.queryHQL(hql,detFormPrototype.getCode());
			if (!exists.isEmpty()) {
				throw new Exception("表单原型编码已存在,添加失败");
			}
			detFormPrototype.setPrototypeId("protoId:"+UUID.randomUUID().toString());
			gdao.save(detFormPrototype);
		}
		else
		{
			DetFormPrototype prototype=gdao.findById(DetFormPrototype.class, detFormPrototype.getPrototypeId());
			if(prototype!=null)
			{
				String hql = "from DetFormPrototype where code=? and prototypeId!=?";
				List<DetFormPrototype> exists = gdao.queryHQL(hql,detFormPrototype.getCode(),detFormPrototype.getPrototypeId());
				if (!exists.isEmpty()) {
					throw new Exception("表单原型编码已存在,更新失败");
				}
				BeanUtils.copyProperties(detFormPrototype, prototype, new String[]{"creator","createTime"});
				gdao.update(prototype);
			}
			
		}
	}

	/**
	 * A blank id returns a new empty entity instead of querying.
	 */
	public DetFormPrototype getById(String prototypeId) {
		DetFormPrototype prototype=new DetFormPrototype();
		if(StringUtils.isNotBlank(prototypeId))
		{
		     prototype=gdao.findById(DetFormPrototype.class, prototypeId);
		}
		return prototype;
	}

	/**
	 * Ids with no matching record are skipped.
	 */
	public void delete(List<String> prototypeIds) {
		for(String prototypeId:prototypeIds)
		{
			 DetFormPrototype prototype=gdao.findById(DetFormPrototype.class, prototypeId);
			 if(prototype!=null)
			 {
			   gdao.delete(prototype);
			 }
		}
	}

	public String htmlToSot(String prototypeId) throws Exception{
		DetFormPrototype prototype=getById(prototypeId);
		if(StringUtils.isNotBlank(prototype.getContent()))
		{
			String content=prototype.getContent();
			// '*' is masked during conversion
			content=content.replaceAll("\\*", "_###@@@###_");
			Parser myParser = Parser.createParser(content, "utf-8");
			NodeFilter inputFilter = new NodeClassFilter(InputTag.class);
			NodeFilter selectFilter=new NodeClassFilter(SelectTag.class);
			NodeFilter textareaFilter=new NodeClassFilter(TextareaTag.class);
			NodeFilter checkboxFilter=new NodeClassFilter(CheckboxTag.class);
			NodeFilter spanFilter=new NodeClassFilter(Span.class);
			// The OrFilter keeps nodes of any of the five classes, so the loop below sees inputs,
			// selects, textareas and spans together.
			NodeFilter lastFilter = new OrFilter();
			((OrFilter) lastFilter).setPredicates(new NodeFilter[] {selectFilter,inputFilter,textareaFilter,checkboxFilter,spanFilter});
			NodeList nodeList = myParser.parse(lastFilter);
			for(int i=0;i<nodeList.size();i++)
			{
				 Node node=nodeList.elementAt(i);
				 if(node instanceof InputTag)
				 {
					 InputTag inputTag=(InputTag)node;
					 String text=inputTag.getText();
					 String name=inputTag.getAttribute("name");
					 String value=inputTag.getAttribute("value");
					 String style=inputTag.getAttribute("style");
					 String type=inputTag.getAttribute("type");
					 // Only text inputs are converted. getText gives the tag body without angle
					 // brackets, so wrapping it in brackets rebuilds the literal "<input ...>" to
					 // find in content. replace swaps every identical occurrence.
					 if("text".equalsIgnoreCase(type))
					 {
				     text="<"+text+">";
					 String tmp="<sot:textfield id='"+name+"' name='"+name+"' value='"+value+"' cssstyle='"+style+"'/>";
					 content=content.replace(text, tmp);
					 }
				 }else if(node instanceof SelectTag)
				 {
					
					 SelectTag selectTag=(SelectTag)node;
					 String tmp="";
					 String value="";
					 String name=selectTag.getAttribute("name");
					 String style=selectTag.getAttribute("style");
					 // The option loop builds staticvalue as "value|text," for each option. For
					 // example, options a/A and b/B with b selected give staticvalue="a|A,b|B,"
					 // and value='b'. If several options are selected, the last one wins.
					 tmp="<sot:combobox  id='"+name+"' name='"+name+"'"+"  cssstyle='"+style+"' ";
					 OptionTag[] optionlist=selectTag.getOptionTags();
					 String staticvalue="";
					 for(int opt=0;opt<optionlist.length;opt++)
					 {
						 OptionTag option=optionlist[opt];
						 String select=option.getAttribute("selected");
						 if(select!=null &&  select.equals("selected"))
						 {
							 value=option.getValue();
						 }
						  staticvalue+=option.getValue()+"|"+option.getOptionText()+",";
					 }
					 tmp+="staticvalue=\""+staticvalue+"\" value='"+value+"'/>";
					 content=content.replace(selectTag.toHtml(), tmp);
				 }else if(node instanceof TextareaTag)
				 {
					 TextareaTag  textareaTag=(TextareaTag) node;
					 String value=textareaTag.getValue();
					 String name=textareaTag.getAttribute("name");
					 String style=textareaTag.getAttribute("style");
					 String tmp="<sot:textarea id='"+name+"' name='"+name+"' cssstyle='"+style+"' value='"+value+"' />";
					 // The original markup is rebuilt from the opening tag text, the textarea
					 // value and the closing tag, so the replacement only happens when the content
					 // spells it exactly that way.
					 String orgin="<"+textareaTag.getText()+">"+value+"</textarea>";
					 content=content.replace(orgin, tmp);
				 }
				 else if(node instanceof Span)
				 {
					 Span span=(Span) node;
					 String plugins=span.getAttribute("plugins");
					 // Only spans whose plugins attribute is radios or checkboxs are converted.
					 // Each child input adds "value|value,". For example, inputs x and y give
					 // "x|x,y|y,". radios maps to sot:radio and the other case maps to
					 // sot:checkbox.
					 if("radios".equals(plugins) || "checkboxs".equals(plugins))
					 {
						 NodeList childrens=span.getChildren();
						 String staticvalue="";
						 String name=span.getAttribute("name");
						 String sotTag="";
						 if(childrens!=null)
						 {
							 for(int cdnum=0;cdnum<childrens.size();cdnum++)
							 {
								Node children= childrens.elementAt(cdnum);
								if(children instanceof InputTag)
								{
									InputTag tmp=(InputTag) children;
									String value=tmp.getAttribute("value");
									staticvalue+=value+"|"+value+",";
								}
							 }
						 }
						 if("radios".equals(plugins))
						 {
							 sotTag="sot:radio";
						 }else{
							 sotTag="sot:checkbox";
						 }
						 String tagHtml="<"+sotTag+"  id='"+name+"' name='"+name+"'  staticvalue=\""+staticvalue+"\"/>";
						 content=content.replace(span.toHtml(), tagHtml);
					 }
				 }
			}
			// Restores the '*' characters masked before parsing. The escaped replacement yields a
			// literal asterisk.
			content=content.replaceAll("_###@@@###_", "\\*");
			return content;
		}else{
			// A blank or missing content raises this error instead of returning a converted
			// string.
			throw new SmartformsException("无法查到原型表单信息");
		}
	}

}
