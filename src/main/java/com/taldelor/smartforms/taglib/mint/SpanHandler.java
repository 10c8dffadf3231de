/*
 * Renders a text span whose displayed value can come from an internationalization key. When the
 * key attribute is non-blank, the current servlet request comes from Spring's
 * RequestContextHolder, and the cookie language decides the lookup. With no cookie language,
 * InternationContextService is initialized from the request and resolves the key; otherwise
 * DetInternationalizationService looks up the key for that language. The resolved text goes into
 * the model as value and is rendered through SotSpan.ftl.
 */
package com.taldelor.smartforms.taglib.mint;

import com.taldelor.smartforms.exentity.MintCtrlRenderResultVO;
import com.taldelor.smartforms.service.DetInternationalizationService;
import com.taldelor.smartforms.service.InternationContextService;
import com.taldelor.smartforms.utils.HttpRequestUtils;
import com.taldelor.smartforms.utils.SotToMintTranslator;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class SpanHandler extends VueMintCtrlHandler {

	
	@Override
	public MintCtrlRenderResultVO render(String appId, String formName, Element domElem) {
		MintCtrlRenderResultVO resultVo = new MintCtrlRenderResultVO();
		resultVo.setXtype(SotToMintTranslator.SotCtrlTag.Span);

		Map<String, Object> datamap = new HashMap<>();
		datamap.putAll(this.putBaseDataMap(domElem));

		resultVo.setCtrlName(domElem.attr("name"));
		resultVo.setCtrlValue(domElem.attr("value"));

		String key = domElem.attr("key");
		// The key reaches the template even when blank; in that case no value entry is added.
		datamap.put("key", key);

		if (StringUtils.isNotBlank(key)) {
			// The request is read from thread-bound attributes, so this path expects to run on a
			// thread serving a servlet request.
			ServletRequestAttributes sra =  (ServletRequestAttributes)RequestContextHolder.getRequestAttributes();
			HttpServletRequest request = sra.getRequest();
			String smartformLanguage = HttpRequestUtils.getCookieLanguage(request);
			String keyValue = "";
			if (StringUtils.isBlank(smartformLanguage)) {
				InternationContextService internationContextService = webctx.getBean(InternationContextService.class);
				// The service is initialized from the current request before getMessage is asked
				// for the key.
				internationContextService.initContext(request, null, null, null);
				keyValue = internationContextService.getMessage(key);
			} else {
				DetInternationalizationService detInternationalizationService = webctx.getBean(DetInternationalizationService.class);
				keyValue = detInternationalizationService.getKeyValueByType(key,smartformLanguage);
			}
			// This replaces any value entry the base data map may already have supplied. It is the
			// translated text, not the ctrlValue copied from the source's value attribute.
			datamap.put("value", keyValue);
		}

		String elmhtml = fmkUtils.getHtml("SotSpan.ftl", datamap);
		Element newElem = wrap(elmhtml);
		resultVo.setMintElem(newElem == null ? domElem.clone() : newElem);
		
		return resultVo;
	}

}
