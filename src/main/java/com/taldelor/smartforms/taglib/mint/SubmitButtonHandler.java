/*
 * Renders a submit control through SotButton.ftl, copying the source's name and value onto the
 * result and always setting the button type to primary. All other template data comes from the
 * base data map.
 */
package com.taldelor.smartforms.taglib.mint;

import com.taldelor.smartforms.exentity.MintCtrlRenderResultVO;
import com.taldelor.smartforms.utils.SotToMintTranslator;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.nodes.Element;

public class SubmitButtonHandler extends VueMintCtrlHandler {

	@Override
	public MintCtrlRenderResultVO render(String appId, String formName, Element domElem) {
		MintCtrlRenderResultVO resultVo = new MintCtrlRenderResultVO();
		resultVo.setXtype(SotToMintTranslator.SotCtrlTag.Submit);

		Map<String, Object> datamap = new HashMap<>();
		datamap.putAll(this.putBaseDataMap(domElem));

		resultVo.setCtrlName(domElem.attr("name"));
		resultVo.setCtrlValue(domElem.attr("value"));
		
		// The type is fixed rather than read from the source element, so the source cannot choose
		// another button type.
		datamap.put("type", "primary");
		
		String elmhtml = fmkUtils.getHtml("SotButton.ftl", datamap);
		Element newElem = wrap(elmhtml);
		// When wrap yields null, a clone of the source element is kept as the rendered element.
		resultVo.setMintElem(newElem == null ? domElem.clone() : newElem);
		
		return resultVo;
	}

}
