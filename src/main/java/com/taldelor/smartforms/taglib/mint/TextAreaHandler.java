/*
 * Turns a parsed textarea element into a render result by filling a template data map with the
 * base data and the placeholder, rendering the SotTextArea.ftl template and wrapping the output as
 * the new element.
 */
package com.taldelor.smartforms.taglib.mint;

import com.taldelor.smartforms.exentity.MintCtrlRenderResultVO;
import com.taldelor.smartforms.utils.SotToMintTranslator;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.nodes.Element;

public class TextAreaHandler extends VueMintCtrlHandler {

	@Override
	public MintCtrlRenderResultVO render(String appId, String formName, Element domElem) {
		MintCtrlRenderResultVO resultVo = new MintCtrlRenderResultVO();
		resultVo.setXtype(SotToMintTranslator.SotCtrlTag.TextArea);
		Map<String, Object> datamap = new HashMap<String, Object>();
		datamap.putAll(putBaseDataMap(domElem));
		resultVo.setCtrlName(domElem.attr("name"));
		resultVo.setCtrlValue(domElem.attr("value"));
		datamap.put("placeholder", domElem.attr("placeholder"));
		String elmhtml = fmkUtils.getHtml("SotTextArea.ftl", datamap);
		Element newElem = wrap(elmhtml);
		// When wrap returns null, a clone of the source element is used instead, so the result
		// never carries a null element.
		resultVo.setMintElem(newElem == null? domElem.clone(): newElem);
		return resultVo;
	}

}
