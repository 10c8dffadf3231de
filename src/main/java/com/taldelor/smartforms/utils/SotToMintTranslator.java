/*
 * Maps SOT control tags found in parsed HTML to the handler that renders each tag as a control,
 * and lists the tag names the enum knows. translate reads the element's tag name and compares it
 * case-insensitively against the enum's names in a fixed order. It builds the matching
 * VueMintCtrlHandler and returns that handler's render result wrapped in an Optional. The BPM tags
 * and any unlisted tag get no handler, so they yield an empty result.
 */
package com.taldelor.smartforms.utils;

import com.taldelor.smartforms.exentity.MintCtrlRenderResultVO;
import com.taldelor.smartforms.taglib.mint.ButtonHandler;
import com.taldelor.smartforms.taglib.mint.CheckBoxHandler;
import com.taldelor.smartforms.taglib.mint.ComboBoxHandler;
import com.taldelor.smartforms.taglib.mint.CurrencyFieldHandler;
import com.taldelor.smartforms.taglib.mint.DateFieldHandler;
import com.taldelor.smartforms.taglib.mint.ListBoxHandler;
import com.taldelor.smartforms.taglib.mint.NumberFieldHandler;
import com.taldelor.smartforms.taglib.mint.PasswordFieldHandler;
import com.taldelor.smartforms.taglib.mint.RadioFieldHandler;
import com.taldelor.smartforms.taglib.mint.ShareSubformHandler;
import com.taldelor.smartforms.taglib.mint.SpanHandler;
import com.taldelor.smartforms.taglib.mint.SubformHandler;
import com.taldelor.smartforms.taglib.mint.SubmitButtonHandler;
import com.taldelor.smartforms.taglib.mint.TextAreaHandler;
import com.taldelor.smartforms.taglib.mint.TextFieldHandler;
import com.taldelor.smartforms.taglib.mint.VueMintCtrlHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

public final class SotToMintTranslator {
    
    public static final String CRLF = "\r\n";

    /**
     * SOT控件枚举
     */
    public enum SotCtrlTag {
        /**
         * Each constant pairs the tag name matched in markup with a number from 1 to 21; toString
         * returns that tag name, and both translate and getSupportSotTag rely on it.
         */
        TextField("sot:textfield", 1), 
        ComboBox("sot:combobox", 2), 
        CheckBox("sot:checkbox", 3), 
        TextArea("sot:textarea", 4),
        PasswordField("sot:password", 5), 
        RadioField("sot:radio", 6), 
        DateField("sot:datefield", 7),
        NumberField("sot:numberfield", 8),
        Subform("sot:subform", 9),
        ListBox("sot:list", 10),
        Span("sot:span", 11),
        BpmExecInfo("sot:bpmexecinfo", 12),
        BpmRouting("sot:bpmrouting", 13),
        BpmNote("sot:bpmnote", 14),
        BpmToolbar("sot:bpmtoolbar", 15),
        BpmToolPanel("sot:bpmtoolpanel", 16),
        BpmAuditList("sot:bpmauditlist", 17),
        /**
         * The name is mixed case, but translate matches case-insensitively, so "sot:sharesubform"
         * also selects ShareSubformHandler.
         */
        ShareSubForm("sot:shareSubForm", 18),
        CurrencyField("sot:currency", 19),
        Button("sot:btn", 20),
        Submit("sot:submit", 21);
        
        private String ctrlName;
        private int index;

        private SotCtrlTag(String ctrlName, int index) {
            this.ctrlName = ctrlName;
            this.index = index;
        }
        
        /**
         * Returns ctrlName rather than the constant name, so TextField.toString() is
         * "sot:textfield"; changing this changes every match in translate.
         */
        public String toString() {
            return ctrlName;
        }
        
        /**
         * Scans all constants for one whose index equals the argument and returns its tag name, or
         * "" when none matches; for example, 7 gives "sot:datefield". The result does not depend
         * on which constant the method is called on.
         */
        public String getTagName(int index) {
            String tagName = "";
            for(SotCtrlTag tag : SotCtrlTag.values()) {
                if(tag.index == index) {
                    tagName = tag.ctrlName;
                }
            }
            return tagName;
        }
    }
    
    /**
     * 外部调用的翻译代码
     * @param appId
     * @param formName
     * @param domElem
     * @return
     */
    public static Optional<MintCtrlRenderResultVO> translate(String appId, String formName, Element domElem) {
        // 获取控件名称
        String tagName = domElem.tagName();
        // handler stays null for the BPM tags, for BpmToolPanel (which is not tested at all) and
        // for any unknown tag, and that null leads to an empty Optional below.
        VueMintCtrlHandler handler = null;
        // The tests run in this order and the first match wins; because the names are distinct,
        // each tag selects at most one handler.
        if (SotCtrlTag.TextField.toString().equalsIgnoreCase(tagName)) {
            handler = new TextFieldHandler();
        } else if (SotCtrlTag.TextArea.toString().equalsIgnoreCase(tagName)) {
            handler = new TextAreaHandler();
        } else if (SotCtrlTag.ComboBox.toString().equalsIgnoreCase(tagName)) {
            handler = new ComboBoxHandler();
        } else if (SotCtrlTag.PasswordField.toString().equalsIgnoreCase(tagName)) {
            handler = new PasswordFieldHandler();
        } else if (SotCtrlTag.CheckBox.toString().equalsIgnoreCase(tagName)) {
            handler = new CheckBoxHandler();
        } else if (SotCtrlTag.RadioField.toString().equalsIgnoreCase(tagName)) {
            handler = new RadioFieldHandler();
        } else if (SotCtrlTag.DateField.toString().equalsIgnoreCase(tagName)) {
            handler = new DateFieldHandler();
        } else if (SotCtrlTag.NumberField.toString().equalsIgnoreCase(tagName)) {
            handler = new NumberFieldHandler();
        } else if (SotCtrlTag.Subform.toString().equalsIgnoreCase(tagName)) {
            handler = new SubformHandler();
        } else if (SotCtrlTag.ListBox.toString().equalsIgnoreCase(tagName)) {
            handler = new ListBoxHandler();
        } else if (SotCtrlTag.Span.toString().equalsIgnoreCase(tagName)) {
            handler = new SpanHandler();
        } else if (SotCtrlTag.ShareSubForm.toString().equalsIgnoreCase(tagName)) {
            handler = new ShareSubformHandler();
        } else if (SotCtrlTag.CurrencyField.toString().equalsIgnoreCase(tagName)) {
            handler = new CurrencyFieldHandler();
        } else if (SotCtrlTag.Button.toString().equalsIgnoreCase(tagName)) {
            handler = new ButtonHandler();
        } else if (SotCtrlTag.Submit.toString().equalsIgnoreCase(tagName)) {
            handler = new SubmitButtonHandler();
        } else if (SotCtrlTag.BpmExecInfo.toString().equalsIgnoreCase(tagName)) {
            // BPM 控件不在此处渲染
        } else if (SotCtrlTag.BpmRouting.toString().equalsIgnoreCase(tagName)) {
            
        } else if (SotCtrlTag.BpmNote.toString().equalsIgnoreCase(tagName)) {
        	
        } else if (SotCtrlTag.BpmToolbar.toString().equalsIgnoreCase(tagName)) {
           
        } else if (SotCtrlTag.BpmAuditList.toString().equalsIgnoreCase(tagName)) {
            
        }
        
        // render may return null, and ofNullable also turns that into an empty Optional, so an
        // empty result means either that no handler matched or that nothing was rendered.
        Optional<MintCtrlRenderResultVO> optResultVo = Optional.empty();
        if (handler != null) {
            optResultVo = Optional.ofNullable(handler.render(appId, formName, domElem));
        }
        return optResultVo;
    }

    /**
     * Collects every constant's tag name in declaration order, so the BPM tags are listed even
     * though translate renders nothing for them.
     */
    public static List<String> getSupportSotTag(){
    	List<String> supportTags = new ArrayList<String>();
    	for(SotCtrlTag tag : SotCtrlTag.values()) {
    		String tagname = tag.toString();
    		if(StringUtils.isNotBlank(tagname)) {
    			supportTags.add(tagname);
    		}
    	}
    	return supportTags;
    }
}
