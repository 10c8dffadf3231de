/*
 * Converts a source checkbox element into a render result. The control's name and value are copied
 * onto the result, the option list is gathered from three sources, and a template model of base
 * data plus the mintLabel title is rendered through SotCheckBox.ftl.
 */
package com.taldelor.smartforms.taglib.mint;

import com.taldelor.smartforms.exentity.MintCtrlRenderResultVO;
import com.taldelor.smartforms.utils.SotToMintTranslator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.nodes.Element;

public class CheckBoxHandler extends VueMintCtrlHandler {

	@Override
	public MintCtrlRenderResultVO render(String appId, String formName, Element domElem) {
		
		MintCtrlRenderResultVO resultVo = new MintCtrlRenderResultVO();
		resultVo.setXtype(SotToMintTranslator.SotCtrlTag.CheckBox);

		Map<String, Object> datamap = new HashMap<>();
		datamap.putAll(this.putBaseDataMap(domElem));
		
		String name = domElem.attr("name");
		resultVo.setCtrlName(name);
		resultVo.setCtrlValue(domElem.attr("value"));
		
		datamap.put("title", domElem.attr("mintLabel"));
		
		// Options are concatenated in a fixed order: static values first, then SQL-backed rows,
		// then bound resources. Entries repeated across sources are all kept, since addAll on the
		// list does not remove duplicates.
		List<Map<String, String>> options = new ArrayList<>();
		options.addAll(this.parseStaticValue(domElem));
		options.addAll(this.getSqlData(domElem));
		options.addAll(this.getBindingResource(domElem));

		// The options travel on the result object rather than in the template model, so the
		// template sees only the base data and the title.
		resultVo.setOptionsData(options);
		
		String elmhtml = fmkUtils.getHtml("SotCheckBox.ftl", datamap);
		Element newElem = wrap(elmhtml);
		// If wrap yields null, a clone of the source element stands in, so the result always
		// carries an element and never the input node itself.
		resultVo.setMintElem(newElem == null ? domElem.clone() : newElem);
		
		return resultVo;
	}

}
