/*
 * Carries the shared business object of one process instance: document and initiator details, 21
 * numbered slots of next-owner lists and 21 numbered sign counts. The two constant arrays hold the
 * slot names. Index i in each array names the field, getter and setter with suffix _i, so a caller
 * can turn a stage index into a property name. Nothing is derived or checked here: every field
 * starts as null and holds exactly what was last set.
 */
package com.taldelor.smartforms.exentity;

import java.io.Serializable;
import java.util.List;

/**
 * BPM流程实例共享的业务BO（流程变量pubBo）
 * nextOwners_0~nextOwners_20：各环节的下一处理人（BPM账号）列表
 * signCount_0~signCount_20：各环节的会签次数
 * BpmRoutingBoVarUtils按名称用反射读写这些动态属性。
 */
public class BpmCommonBusObject implements Serializable {

	/**
	 * 下一处理人变量名称，环节未配置时使用NEXT_OWNER_VARNAME[0]
	 */
	public static final String[] NEXT_OWNER_VARNAME = {
			"nextOwners_0", "nextOwners_1", "nextOwners_2", "nextOwners_3", "nextOwners_4", "nextOwners_5", "nextOwners_6",
			"nextOwners_7", "nextOwners_8", "nextOwners_9", "nextOwners_10", "nextOwners_11", "nextOwners_12", "nextOwners_13",
			"nextOwners_14", "nextOwners_15", "nextOwners_16", "nextOwners_17", "nextOwners_18", "nextOwners_19", "nextOwners_20" };

	/**
	 * 会签次数变量名称，环节未配置时使用OWNER_SIGN_COUNT[0]
	 */
	public static final String[] OWNER_SIGN_COUNT = {
			"signCount_0", "signCount_1", "signCount_2", "signCount_3", "signCount_4", "signCount_5", "signCount_6",
			"signCount_7", "signCount_8", "signCount_9", "signCount_10", "signCount_11", "signCount_12", "signCount_13",
			"signCount_14", "signCount_15", "signCount_16", "signCount_17", "signCount_18", "signCount_19", "signCount_20" };

	/**
	 * The document and app ids are plain strings carried with the instance. This class does not
	 * check that they are set or that they agree with each other.
	 */
	private String documentId; // 文档ID
	private String appId; // 应用ID
	private String docTitle; // 文档标题
	private String creatorId; // 流程发起人
	private String creatorName; // 流程发起人姓名
	/**
	 * The class stores this only as a string and never parses it. Null, empty and malformed JSON
	 * all pass through unchanged to whoever reads it.
	 */
	private String params; // 提交的参数（JSON）
	private String sysMsg; // 系统消息
	private String smartformsHost; // 本系统的访问地址

	/**
	 * Each list holds account names as strings. A null list and an empty list stay distinct here,
	 * because the setter stores whatever reference it is given. For example, stage index 5
	 * resolves through NEXT_OWNER_VARNAME[5] to "nextOwners_5", whose accessors are
	 * getNextOwners_5 and setNextOwners_5.
	 */
	private List<String> nextOwners_0;
	private List<String> nextOwners_1;
	private List<String> nextOwners_2;
	private List<String> nextOwners_3;
	private List<String> nextOwners_4;
	private List<String> nextOwners_5;
	private List<String> nextOwners_6;
	private List<String> nextOwners_7;
	private List<String> nextOwners_8;
	private List<String> nextOwners_9;
	private List<String> nextOwners_10;
	private List<String> nextOwners_11;
	private List<String> nextOwners_12;
	private List<String> nextOwners_13;
	private List<String> nextOwners_14;
	private List<String> nextOwners_15;
	private List<String> nextOwners_16;
	private List<String> nextOwners_17;
	private List<String> nextOwners_18;
	private List<String> nextOwners_19;
	/**
	 * This is the last slot. The name arrays have 21 entries, indexes 0 to 20, and a lookup with
	 * index 21 throws ArrayIndexOutOfBoundsException. A new slot needs a field, a matching getter
	 * and setter with the same suffix, and an entry in each array, all added together.
	 */
	private List<String> nextOwners_20;

	/**
	 * The counts are boxed, so an unset slot reads back as null rather than 0. A caller that
	 * unboxes a getter result must check for null first or get a NullPointerException.
	 */
	private Integer signCount_0;
	private Integer signCount_1;
	private Integer signCount_2;
	private Integer signCount_3;
	private Integer signCount_4;
	private Integer signCount_5;
	private Integer signCount_6;
	private Integer signCount_7;
	private Integer signCount_8;
	private Integer signCount_9;
	private Integer signCount_10;
	private Integer signCount_11;
	private Integer signCount_12;
	private Integer signCount_13;
	private Integer signCount_14;
	private Integer signCount_15;
	private Integer signCount_16;
	private Integer signCount_17;
	private Integer signCount_18;
	private Integer signCount_19;
	private Integer signCount_20;

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getDocTitle() {
		return docTitle;
	}

	public void setDocTitle(String docTitle) {
		this.docTitle = docTitle;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public String getSysMsg() {
		return sysMsg;
	}

	public void setSysMsg(String sysMsg) {
		this.sysMsg = sysMsg;
	}

	public String getSmartformsHost() {
		return smartformsHost;
	}

	public void setSmartformsHost(String smartformsHost) {
		this.smartformsHost = smartformsHost;
	}

	/**
	 * The getter returns the stored list itself, not a copy. Changes a caller makes to that list
	 * are visible through this object and to anything else holding it.
	 */
	public List<String> getNextOwners_0() {
		return nextOwners_0;
	}

	/**
	 * The setter stores the given reference directly, so the caller and this object share the same
	 * list afterwards.
	 */
	public void setNextOwners_0(List<String> nextOwners_0) {
		this.nextOwners_0 = nextOwners_0;
	}

	public List<String> getNextOwners_1() {
		return nextOwners_1;
	}

	public void setNextOwners_1(List<String> nextOwners_1) {
		this.nextOwners_1 = nextOwners_1;
	}

	public List<String> getNextOwners_2() {
		return nextOwners_2;
	}

	public void setNextOwners_2(List<String> nextOwners_2) {
		this.nextOwners_2 = nextOwners_2;
	}

	public List<String> getNextOwners_3() {
		return nextOwners_3;
	}

	public void setNextOwners_3(List<String> nextOwners_3) {
		this.nextOwners_3 = nextOwners_3;
	}

	public List<String> getNextOwners_4() {
		return nextOwners_4;
	}

	public void setNextOwners_4(List<String> nextOwners_4) {
		this.nextOwners_4 = nextOwners_4;
	}

	public List<String> getNextOwners_5() {
		return nextOwners_5;
	}

	public void setNextOwners_5(List<String> nextOwners_5) {
		this.nextOwners_5 = nextOwners_5;
	}

	public List<String> getNextOwners_6() {
		return nextOwners_6;
	}

	public void setNextOwners_6(List<String> nextOwners_6) {
		this.nextOwners_6 = nextOwners_6;
	}

	public List<String> getNextOwners_7() {
		return nextOwners_7;
	}

	public void setNextOwners_7(List<String> nextOwners_7) {
		this.nextOwners_7 = nextOwners_7;
	}

	public List<String> getNextOwners_8() {
		return nextOwners_8;
	}

	public void setNextOwners_8(List<String> nextOwners_8) {
		this.nextOwners_8 = nextOwners_8;
	}

	public List<String> getNextOwners_9() {
		return nextOwners_9;
	}

	public void setNextOwners_9(List<String> nextOwners_9) {
		this.nextOwners_9 = nextOwners_9;
	}

	public List<String> getNextOwners_10() {
		return nextOwners_10;
	}

	public void setNextOwners_10(List<String> nextOwners_10) {
		this.nextOwners_10 = nextOwners_10;
	}

	public List<String> getNextOwners_11() {
		return nextOwners_11;
	}

	public void setNextOwners_11(List<String> nextOwners_11) {
		this.nextOwners_11 = nextOwners_11;
	}

	public List<String> getNextOwners_12() {
		return nextOwners_12;
	}

	public void setNextOwners_12(List<String> nextOwners_12) {
		this.nextOwners_12 = nextOwners_12;
	}

	public List<String> getNextOwners_13() {
		return nextOwners_13;
	}

	public void setNextOwners_13(List<String> nextOwners_13) {
		this.nextOwners_13 = nextOwners_13;
	}

	public List<String> getNextOwners_14() {
		return nextOwners_14;
	}

	public void setNextOwners_14(List<String> nextOwners_14) {
		this.nextOwners_14 = nextOwners_14;
	}

	public List<String> getNextOwners_15() {
		return nextOwners_15;
	}

	public void setNextOwners_15(List<String> nextOwners_15) {
		this.nextOwners_15 = nextOwners_15;
	}

	public List<String> getNextOwners_16() {
		return nextOwners_16;
	}

	public void setNextOwners_16(List<String> nextOwners_16) {
		this.nextOwners_16 = nextOwners_16;
	}

	public List<String> getNextOwners_17() {
		return nextOwners_17;
	}

	public void setNextOwners_17(List<String> nextOwners_17) {
		this.nextOwners_17 = nextOwners_17;
	}

	public List<String> getNextOwners_18() {
		return nextOwners_18;
	}

	public void setNextOwners_18(List<String> nextOwners_18) {
		this.nextOwners_18 = nextOwners_18;
	}

	public List<String> getNextOwners_19() {
		return nextOwners_19;
	}

	public void setNextOwners_19(List<String> nextOwners_19) {
		this.nextOwners_19 = nextOwners_19;
	}

	public List<String> getNextOwners_20() {
		return nextOwners_20;
	}

	public void setNextOwners_20(List<String> nextOwners_20) {
		this.nextOwners_20 = nextOwners_20;
	}

	/**
	 * This returns null until setSignCount_0 has been called once.
	 */
	public Integer getSignCount_0() {
		return signCount_0;
	}

	/**
	 * The sign-count setters take a primitive int while the getters return Integer. A reflective
	 * lookup must request the setter with int.class, not Integer.class. Passing null to it through
	 * Method.invoke throws IllegalArgumentException, and the int is autoboxed when stored.
	 */
	public void setSignCount_0(int signCount_0) {
		this.signCount_0 = signCount_0;
	}

	public Integer getSignCount_1() {
		return signCount_1;
	}

	public void setSignCount_1(int signCount_1) {
		this.signCount_1 = signCount_1;
	}

	public Integer getSignCount_2() {
		return signCount_2;
	}

	public void setSignCount_2(int signCount_2) {
		this.signCount_2 = signCount_2;
	}

	public Integer getSignCount_3() {
		return signCount_3;
	}

	public void setSignCount_3(int signCount_3) {
		this.signCount_3 = signCount_3;
	}

	public Integer getSignCount_4() {
		return signCount_4;
	}

	public void setSignCount_4(int signCount_4) {
		this.signCount_4 = signCount_4;
	}

	public Integer getSignCount_5() {
		return signCount_5;
	}

	public void setSignCount_5(int signCount_5) {
		this.signCount_5 = signCount_5;
	}

	public Integer getSignCount_6() {
		return signCount_6;
	}

	public void setSignCount_6(int signCount_6) {
		this.signCount_6 = signCount_6;
	}

	public Integer getSignCount_7() {
		return signCount_7;
	}

	public void setSignCount_7(int signCount_7) {
		this.signCount_7 = signCount_7;
	}

	public Integer getSignCount_8() {
		return signCount_8;
	}

	public void setSignCount_8(int signCount_8) {
		this.signCount_8 = signCount_8;
	}

	public Integer getSignCount_9() {
		return signCount_9;
	}

	public void setSignCount_9(int signCount_9) {
		this.signCount_9 = signCount_9;
	}

	public Integer getSignCount_10() {
		return signCount_10;
	}

	public void setSignCount_10(int signCount_10) {
		this.signCount_10 = signCount_10;
	}

	public Integer getSignCount_11() {
		return signCount_11;
	}

	public void setSignCount_11(int signCount_11) {
		this.signCount_11 = signCount_11;
	}

	public Integer getSignCount_12() {
		return signCount_12;
	}

	public void setSignCount_12(int signCount_12) {
		this.signCount_12 = signCount_12;
	}

	public Integer getSignCount_13() {
		return signCount_13;
	}

	public void setSignCount_13(int signCount_13) {
		this.signCount_13 = signCount_13;
	}

	public Integer getSignCount_14() {
		return signCount_14;
	}

	public void setSignCount_14(int signCount_14) {
		this.signCount_14 = signCount_14;
	}

	public Integer getSignCount_15() {
		return signCount_15;
	}

	public void setSignCount_15(int signCount_15) {
		this.signCount_15 = signCount_15;
	}

	public Integer getSignCount_16() {
		return signCount_16;
	}

	public void setSignCount_16(int signCount_16) {
		this.signCount_16 = signCount_16;
	}

	public Integer getSignCount_17() {
		return signCount_17;
	}

	public void setSignCount_17(int signCount_17) {
		this.signCount_17 = signCount_17;
	}

	public Integer getSignCount_18() {
		return signCount_18;
	}

	public void setSignCount_18(int signCount_18) {
		this.signCount_18 = signCount_18;
	}

	public Integer getSignCount_19() {
		return signCount_19;
	}

	public void setSignCount_19(int signCount_19) {
		this.signCount_19 = signCount_19;
	}

	public Integer getSignCount_20() {
		return signCount_20;
	}

	/**
	 * This is the last sign-count slot, matching OWNER_SIGN_COUNT[20].
	 */
	public void setSignCount_20(int signCount_20) {
		this.signCount_20 = signCount_20;
	}

}
