/*
 * Maps ESB_SERVICE_INFO rows that describe a service: its code, name, description, basic-auth
 * flag, tag, adapter id, bound app id and form name. The request message is kept as an XML DOM
 * Document. The Hibernate user type named in @Type converts it to and from an Oracle XMLTYPE
 * column, while every other property is a plain string column. No audit stamps are kept.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.w3c.dom.Document;

/**
 * ESB服务信息
 */
@Entity
@Table(name = "ESB_SERVICE_INFO")
public class EsbServiceInfo implements Serializable {

	/**
	 * Fixed at 1, so serialised instances stay readable as long as this value is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	// Fields
	/** 服务ID */
	private String serviceId;
	/** 服务编号 */
	private String serviceCode;
	/** 服务名称 */
	private String serviceName;
	/** 服务说明 */
	private String serviceDec;
	/** 是否basic认证 */
	private String isBasic;
	/** 标签 */
	private String tag;
	/** 适配器ESB ID */
	private String adapterId;
	/** 绑定的应用ID */
	private String appId;
	/** 绑定的表单名称 */
	private String formName;
	/** 请求报文 */
	private Document jsonMsg;

	// Constructors
	/** default constructor */
	public EsbServiceInfo() {
	}

	// Property accessors
	@Id
	@Column(name = "SERVICE_ID", unique = true, nullable = false, length = 100)
	public String getServiceId() {
		// SERVICE_ID carries no generator, so it must be assigned before the entity is persisted.
		return this.serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	@Column(name = "SERVICECODE", length = 200)
	public String getServiceCode() {
		return this.serviceCode;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	@Column(name = "SERVICENAME", length = 500)
	public String getServiceName() {
		return this.serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	@Column(name = "SERVICEDEC", length = 2000)
	public String getServiceDec() {
		return this.serviceDec;
	}

	public void setServiceDec(String serviceDec) {
		this.serviceDec = serviceDec;
	}

	@Column(name = "ISBASIC", length = 50)
	public String getIsBasic() {
		return this.isBasic;
	}

	/**
	 * Stored as a string of up to 50 characters, not a boolean, so the basic-auth setting is
	 * compared as text by whoever reads it.
	 */
	public void setIsBasic(String isBasic) {
		this.isBasic = isBasic;
	}

	@Column(name = "TAG", length = 1000)
	public String getTag() {
		return this.tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	@Column(name = "ADAPTER_ID", length = 100)
	public String getAdapterId() {
		return this.adapterId;
	}

	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

	@Column(name = "APP_ID", length = 100)
	public String getAppId() {
		return this.appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	@Column(name = "FORM_NAME", length = 200)
	public String getFormName() {
		return this.formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	@Type(type = "com.taldelor.smartforms.hiextype.OracleXmlType")
	@Column(name = "JSON_MSG", columnDefinition = "XMLTYPE")
	public Document getJsonMsg() {
		// Returns the Document object held by the entity itself, not a copy, so changes made
		// through it alter the entity's state. Conversion to the XMLTYPE column happens only in
		// the custom type.
		return this.jsonMsg;
	}

	public void setJsonMsg(Document jsonMsg) {
		this.jsonMsg = jsonMsg;
	}

}
