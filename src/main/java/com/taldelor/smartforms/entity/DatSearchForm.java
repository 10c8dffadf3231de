/*
 * JPA entity for table DAT_SEARCH_FORM, with one row per form bound to a search component. Mapping
 * annotations sit on the fields, so the provider uses field access and the getters and setters are
 * plain accessors.
 */
package com.taldelor.smartforms.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "DAT_SEARCH_FORM")
public class DatSearchForm {
    /**
     * No generator is declared, so searchFormId must be set before persisting. It is required and
     * limited to 100 characters.
     */
    @Id
    @Column(name = "SEARCH_FORM_ID", unique = true, nullable = false, length = 100)
    private String searchFormId;    //搜索组件的字段表id
    @Column(name = "SEARCH_ID")
    private String searchId;        //搜索组件id
    @Column(name = "APP_ID")
    private String appId;           //搜索组件绑定的应用id
    @Column(name = "FORM_NAME")
    private String formName;        //搜素组件中表的名称

    public String getSearchFormId() {
        return searchFormId;
    }

    public void setSearchFormId(String searchFormId) {
        this.searchFormId = searchFormId;
    }

    public String getSearchId() {
        return searchId;
    }

    public void setSearchId(String searchId) {
        this.searchId = searchId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }
}
