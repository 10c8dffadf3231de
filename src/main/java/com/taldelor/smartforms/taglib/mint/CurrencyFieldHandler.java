/*
 * Renders a currency field through the shared text-field template. It is a number input, or a
 * hidden input when the source's hidden attribute is "true" in any letter case.
 */
package com.taldelor.smartforms.taglib.mint;

import com.taldelor.smartforms.exentity.MintCtrlRenderResultVO;
import com.taldelor.smartforms.utils.SotToMintTranslator;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.nodes.Element;

public class CurrencyFieldHandler extends VueMintCtrlHandler {

	@Override
	public MintCtrlRenderResultVO render(String appId, String formName, Element domElem) {
		
		MintCtrlRenderResultVO resultVo = new MintCtrlRenderResultVO();
		resultVo.setXtype(SotToMintTranslator.SotCtrlTag.CurrencyField);

		Map<String, Object> datamap = new HashMap<>();
		datamap.putAll(this.putBaseDataMap(domElem));

		String hidden= domElem.attr("hidden");
		// Any hidden value other than a case-insensitive "true", including a missing attribute,
		// becomes the string "false", so the template receives one of exactly two values.
		datamap.put("hidden", "true".equalsIgnoreCase(hidden) ? "true" : "false");
		
		resultVo.setCtrlName(domElem.attr("name"));
		resultVo.setCtrlValue(domElem.attr("value"));
		
		// The same test picks the input type: hidden="TRUE" gives "hidden", while hidden="" or
		// hidden="no" gives "number".
		String type = "true".equalsIgnoreCase(hidden) ? "hidden" : "number";
		datamap.put("type", type);
		datamap.put("placeholder", domElem.attr("placeholder"));

		
		String elmhtml = fmkUtils.getHtml("SotTextField.ftl", datamap);
		Element newElem = wrap(elmhtml);
		resultVo.setMintElem(newElem == null ? domElem.clone() : newElem);
		
		return resultVo;
	}

}
