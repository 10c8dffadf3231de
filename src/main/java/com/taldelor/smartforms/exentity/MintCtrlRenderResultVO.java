/*
 * Result of rendering one control: its name, value, id and tag type, the jsoup Element built for
 * it, its option rows and its child controls, all held with no logic beyond getters and setters.
 */
package com.taldelor.smartforms.exentity;

import com.taldelor.smartforms.utils.SotToMintTranslator;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.jsoup.nodes.Element;

/**
 * Mint Ctrl Render Result VO
 *
 */
public class MintCtrlRenderResultVO implements Serializable {

	private String ctrlName;
	private String ctrlValue;
	private Element mintElem;
	private List<Map<String, String>> optionsData;
	private SotToMintTranslator.SotCtrlTag xtype;
	private String ctrlId;
	/**
	 * Typed as Object, so callers must know and cast the element type of each child.
	 */
	private List<Object> childrenCtrl;

	public String getCtrlName() {
		return ctrlName;
	}

	public void setCtrlName(String ctrlName) {
		this.ctrlName = ctrlName;
	}

	public String getCtrlValue() {
		return ctrlValue;
	}

	public void setCtrlValue(String ctrlValue) {
		this.ctrlValue = ctrlValue;
	}

	public Element getMintElem() {
		return mintElem;
	}

	public void setMintElem(Element mintElem) {
		// Keeps the element reference itself, so later edits to that jsoup node are seen through
		// getMintElem.
		this.mintElem = mintElem;
	}

	public List<Map<String, String>> getOptionsData() {
		return optionsData;
	}

	public void setOptionsData(List<Map<String, String>> optionsData) {
		this.optionsData = optionsData;
	}

	public SotToMintTranslator.SotCtrlTag getXtype() {
		return xtype;
	}

	public void setXtype(SotToMintTranslator.SotCtrlTag xtype) {
		this.xtype = xtype;
	}

	public String getCtrlId() {
		return ctrlId;
	}

	public void setCtrlId(String ctrlId) {
		this.ctrlId = ctrlId;
	}

	public List<Object> getChildrenCtrl() {
		return childrenCtrl;
	}

	public void setChildrenCtrl(List<Object> childrenCtrl) {
		this.childrenCtrl = childrenCtrl;
	}

}
