package com.taldelor.smartforms.exentity;

public class VuiCtrlTemplateProperty {
	private String tmplId;
	private String ctrlName;
	private String iconCls;
	private VuiCtrlType ctrlType;
	private String tmplCode;
	private String ctrlProps;
	private String ctXtype;

	public enum VuiCtrlType {
		FORM_CTRL("formCtrl"), CONTAINER("container"), CUSTOM_CTRL("customCtrl");
		private String typeName;

		private VuiCtrlType(String typeName) {
			this.typeName = typeName;
		}

		@Override
		public String toString() {
			return this.typeName;
		}
	}

	/**
	 * @return the tmplId
	 */
	public String getTmplId() {
		return tmplId;
	}

	/**
	 * @return the ctrlName
	 */
	public String getCtrlName() {
		return ctrlName;
	}

	/**
	 * @param tmplId the tmplId to set
	 */
	public void setTmplId(String tmplId) {
		this.tmplId = tmplId;
	}

	/**
	 * @param ctrlName the ctrlName to set
	 */
	public void setCtrlName(String ctrlName) {
		this.ctrlName = ctrlName;
	}

	/**
	 * @return the iconCls
	 */
	public String getIconCls() {
		return iconCls;
	}

	/**
	 * @param iconCls the iconCls to set
	 */
	public void setIconCls(String iconCls) {
		this.iconCls = iconCls;
	}

	/**
	 * @return the ctrlType
	 */
	public VuiCtrlType getCtrlType() {
		return ctrlType;
	}

	/**
	 * @param ctrlType the ctrlType to set
	 */
	public void setCtrlType(VuiCtrlType ctrlType) {
		this.ctrlType = ctrlType;
	}

	/**
	 * @return the tmplCode
	 */
	public String getTmplCode() {
		return tmplCode;
	}

	/**
	 * @param tmplCode the tmplCode to set
	 */
	public void setTmplCode(String tmplCode) {
		this.tmplCode = tmplCode;
	}

	/**
	 * @return the ctrlProps
	 */
	public String getCtrlProps() {
		return ctrlProps;
	}

	/**
	 * @param ctrlProps the ctrlProps to set
	 */
	public void setCtrlProps(String ctrlProps) {
		this.ctrlProps = ctrlProps;
	}

	/**
	 * @return the ctXtype
	 */
	public String getCtXtype() {
		return ctXtype;
	}

	/**
	 * @param ctXtype the ctXtype to set
	 */
	public void setCtXtype(String ctXtype) {
		this.ctXtype = ctXtype;
	}

}
