/*
 * Renders a shared subform. The formname attribute names a stored definition, whose HTML content
 * is wrapped in a full document and parsed with Jsoup. Elements whose tag starts with "sot:" are
 * translated into child render results, and elements marked mintUse="1" pass through as plain HTML
 * inside a div. The children keep document order and are set on the result, while the container
 * itself is rendered from SotSubform.ftl.
 */
package com.taldelor.smartforms.taglib.mint;

import com.taldelor.smartforms.entity.DetShareSubformDefine;
import com.taldelor.smartforms.exentity.MintCtrlRenderResultVO;
import com.taldelor.smartforms.service.DetShareSubformDefineService;
import com.taldelor.smartforms.utils.SotToMintTranslator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 共享子表单
 */
public class ShareSubformHandler extends VueMintCtrlHandler {

	private static final Logger LOG = LoggerFactory.getLogger(SubformHandler.class);
	
	@Override
	public MintCtrlRenderResultVO render(String appId, String formName, Element domElem) {
		MintCtrlRenderResultVO subformResultVo = new MintCtrlRenderResultVO();
		subformResultVo.setXtype(SotToMintTranslator.SotCtrlTag.ShareSubForm);

		Map<String, Object> datamap = new HashMap<>();
		datamap.putAll(this.putBaseDataMap(domElem));

		// The service bean is looked up from the web context on every render call.
		DetShareSubformDefineService detShareSubformDefineService = webctx.getBean(DetShareSubformDefineService.class);
		
		String subformName = domElem.attr("formname");
		datamap.put("formname", subformName);

		if (StringUtils.isNotBlank(subformName)) {
			// The lookup uses the trimmed name, so surrounding spaces in the attribute do not
			// matter. A null definition leaves the result without children.
			DetShareSubformDefine subformdef = detShareSubformDefineService.loadByName(subformName.trim());
			
			if (subformdef != null) {
				// Wrapping the stored fragment in doctype, html and body tags puts the fragment's
				// elements under body, which is where the search below looks.
				StringBuffer sbufHtml = new StringBuffer("<!DOCTYPE html>\r\n");
				
				sbufHtml.append("<html>\r\n");
				sbufHtml.append("<body>\r\n");
				sbufHtml.append(subformdef.getSubformContent() + "\r\n");
				sbufHtml.append("</body>\r\n");
				sbufHtml.append("</html>\r\n");
				
				try {
					Document htmldoc = Jsoup.parse(sbufHtml.toString());

					// getAllElements returns the body itself and all descendants at every depth.
					// Nested controls are therefore found too, and a sot: element inside another
					// is visited on its own as well.
					Elements bodyChildren = htmldoc.body().getAllElements();
					
					// 找出所有的节点中带有sot前缀
					List<Element> mintElementList = bodyChildren.stream().filter(dom -> {
						// An element qualifies if its tag has the sot: prefix or its mintUse
						// attribute is exactly "1"; a value such as "true" does not qualify.
						return dom.tagName().startsWith("sot:") || "1".equals(dom.attr("mintUse"));
					}).collect(Collectors.toList());
					
					List<Object> subMintRenderVoList = new ArrayList<>();
					for (Element elm : mintElementList) {
						
						if (elm.tagName().startsWith("sot:")) {
							// Translation receives the outer form's appId and formName, not the
							// subform name. An empty Optional is skipped.
							Optional<MintCtrlRenderResultVO> renderVo = SotToMintTranslator.translate(appId, formName, elm);
							
							if (renderVo.isPresent()) {
								subMintRenderVoList.add(renderVo.get());
							}
						} else {
							if (elm.hasAttr("mintUse")) {
								// The marker is removed before serialization, so the copied HTML
								// no longer carries it. This changes only the parsed copy, not the
								// source element.
								elm.removeAttr("mintUse");
								Element wrapElm = new Element("div");
								wrapElm.html(elm.toString());
								// The list mixes render result objects with raw div elements,
								// which is why its element type is Object.
								subMintRenderVoList.add(wrapElm);
							}
						}
					}
					
					subformResultVo.setChildrenCtrl(subMintRenderVoList);
				} catch (Exception ex) {
					LOG.error("子表单在转换为Vue表单的过程中发生异常！", ex);
				}
			}
		}

		String elmhtml = fmkUtils.getHtml("SotSubform.ftl", datamap);
		Element newElem = wrap(elmhtml);
		// Unlike the other handlers, this one uses the first child of the wrapped element as the
		// container, not the wrapper itself.
		subformResultVo.setMintElem(newElem == null ? domElem.clone() : newElem.child(0));
		
		return subformResultVo;
	}
	
}
