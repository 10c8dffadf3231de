/*
 * Maps REG_OPEN_API, one row per registered API entry. Each row holds a request path and a path
 * string, a request code, method and type, a description, a WSDL user name and password, request
 * and response message bodies, a description map, and create and update audit columns. JPA uses
 * field access because @Id is on apiId. The column annotations on the fields therefore define the
 * mapping, and the getters and setters are plain accessors.
 */
package com.taldelor.smartforms.entity;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * REG_OPEN_API
 */
@Entity
@Table(name = "REG_OPEN_API")
public class RegOpenApi {

    /**
     * apiId must be set by the caller before persisting, because there is no generator annotation;
     * the column is unique and not null.
     */
    @Id
    @Column(name = "API_ID", unique = true, nullable = false, length = 100)
    private String apiId;

    /**
     * reqPath and pathStr are separate 200-character columns. Nothing in this class derives one
     * from the other, so keeping them consistent is up to the caller.
     */
    @Column(name = "REQ_PATH", length = 200)
    private String reqPath;

    @Column(name = "PATH_STR", length = 200)
    private String pathStr;

    @Column(name = "REQ_CODE", length = 50)
    private String reqCode;

    @Column(name = "REQ_METHOD", length = 50)
    private String reqMethod;

    @Column(name = "REQ_TYPE", length = 50)
    private String reqType;

    @Column(name = "DESCRIBE", length = 250)
    private String describe;
    /**
     * 密码
     */
    @Column(name = "WSDLPASSWORD", length = 50)
    private String wsdlPassword;
    /**
     * 用户名
     */
    @Column(name = "WSDLUSERNAME", length = 50)
    private String wsdlUsername;
    /**
     * 请求消息体
     */
    @Column(name = "REQUESTMSG", length = 4000)
    private String requestMsg;
    /**
     * 返回消息体
     */
    @Column(name = "RESPONSEMSG", length = 4000)
    private String responseMsg;
    /**
     * 方法描述类说明
     */
    @Column(name = "DESCRIPTIONMAP", length = 4000)
    private String descriptionMap;

    /**
     * The audit columns are plain values that nothing here fills automatically. length = 7 has no
     * effect on these timestamp columns, since JPA applies length only to string columns.
     */
    @Column(name = "CREATE_TIME", length = 7)
    private Timestamp createTime;

    @Column(name = "CREATOR", length = 100)
    private String creator;

    @Column(name = "UPDATE_TIME", length = 7)
    private Timestamp updateTime;

    @Column(name = "UPDATE_BY", length = 100)
    private String updateBy;

    public String getPathStr() {
        return pathStr;
    }

    public void setPathStr(String pathStr) {
        this.pathStr = pathStr;
    }

    public String getApiId() {
        return apiId;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public String getReqPath() {
        return reqPath;
    }

    public void setReqPath(String reqPath) {
        this.reqPath = reqPath;
    }

    public String getReqCode() {
        return reqCode;
    }

    public void setReqCode(String reqCode) {
        this.reqCode = reqCode;
    }

    public String getReqMethod() {
        return reqMethod;
    }

    public void setReqMethod(String reqMethod) {
        this.reqMethod = reqMethod;
    }

    public String getReqType() {
        return reqType;
    }

    public void setReqType(String reqType) {
        this.reqType = reqType;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Timestamp getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Timestamp updateTime) {
        this.updateTime = updateTime;
    }

    public String getUpdateBy() {
        return updateBy;
    }

    public void setUpdateBy(String updateBy) {
        this.updateBy = updateBy;
    }

    /**
     * Returns the stored WSDL password exactly as held in the column, with no transformation in
     * this class.
     */
    public String getWsdlPassword() {
        return wsdlPassword;
    }

    public void setWsdlPassword(String wsdlPassword) {
        this.wsdlPassword = wsdlPassword;
    }

    public String getWsdlUsername() {
        return wsdlUsername;
    }

    public void setWsdlUsername(String wsdlUsername) {
        this.wsdlUsername = wsdlUsername;
    }

    /**
     * requestMsg, responseMsg and descriptionMap are declared with length 4000, which schema
     * generation uses as the column size. Values must fit within it, and the limit is enforced by
     * the database, not by these setters.
     */
    public String getRequestMsg() {
        return requestMsg;
    }

    public void setRequestMsg(String requestMsg) {
        this.requestMsg = requestMsg;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public void setResponseMsg(String responseMsg) {
        this.responseMsg = responseMsg;
    }

    public String getDescriptionMap() {
        return descriptionMap;
    }

    public void setDescriptionMap(String descriptionMap) {
        this.descriptionMap = descriptionMap;
    }
}
