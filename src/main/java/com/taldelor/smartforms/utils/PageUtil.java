/*
 * Holds the paging figures for one query. pageing must be called first; otherwise getPageData
 * returns the defaults of page 1, size 10 and zero counts.
 */
package com.taldelor.smartforms.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 分页信息计算
 */
public class PageUtil {

	private int nowPage = 1;

	private int pageSize = 10;

	private long totalCount = 0;

	private long totalPage = 0;

	/**
	 * 计算分页信息
	 * @param nowPage    当前页（从1开始）
	 * @param pageSize   每页条数
	 * @param totalCount 总条数
	 */
	public void pageing(String nowPage, String pageSize, Long totalCount) {
		// Size text that cannot be parsed falls back to 10, and values below 1 become 1, so the
		// division below never divides by zero.
		this.pageSize = Math.max(1, NumberUtils.toInt(pageSize, 10));
		this.totalCount = totalCount == null ? 0 : totalCount;
		// Ceiling division: 25 rows at 10 per page gives (25 + 9) / 10 = 3 pages, and 0 rows gives
		// 0 pages.
		this.totalPage = (this.totalCount + this.pageSize - 1) / this.pageSize;
		this.nowPage = Math.max(1, NumberUtils.toInt(nowPage, 1));
	}

	/**
	 * @return 分页信息：nowPage当前页、pageSize每页条数、totalCount总条数、totalPage总页数
	 */
	public Map<String, Object> getPageData() {
		Map<String, Object> pageData = new HashMap<String, Object>();
		pageData.put("nowPage", nowPage);
		pageData.put("pageSize", pageSize);
		pageData.put("totalCount", totalCount);
		pageData.put("totalPage", totalPage);
		return pageData;
	}
}
