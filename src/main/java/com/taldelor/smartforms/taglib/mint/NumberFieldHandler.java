/*
 * Renders a number field through SotTextField.ftl with fixed settings: never hidden, input type
 * number, and the source's placeholder. The name and value are copied onto the result.
 */
package com.taldelor.smartforms.taglib.mint;

import com.taldelor.smartforms.exentity.MintCtrlRenderResultVO;
import com.taldelor.smartforms.utils.SotToMintTranslator;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.nodes.Element;

public class NumberFieldHandler extends VueMintCtrlHandler {

	@Override
	public MintCtrlRenderResultVO render(String appId, String formName, Element domElem) {
		MintCtrlRenderResultVO resultVo = new MintCtrlRenderResultVO();
		resultVo.setXtype(SotToMintTranslator.SotCtrlTag.NumberField);

		Map<String, Object> datamap = new HashMap<>();
		datamap.putAll(this.putBaseDataMap(domElem));
		// Unlike the currency handler, this handler ignores the source's hidden attribute. The
		// flag is always the string "false", the same string form the currency handler passes.
		datamap.put("hidden", "false");
		
		resultVo.setCtrlName(domElem.attr("name"));
		resultVo.setCtrlValue(domElem.attr("value"));
		
		datamap.put("type", "number");
		datamap.put("placeholder", domElem.attr("placeholder"));
		
		String elmhtml = fmkUtils.getHtml("SotTextField.ftl", datamap);
		Element newElem = wrap(elmhtml);
		// Falls back to a clone of the source element when wrap yields null.
		resultVo.setMintElem(newElem == null ? domElem.clone() : newElem);
		
		return resultVo;
	}

}
