/*
 * Converts between text and dates. BPM timestamps in UTC become Beijing local time text, strings
 * are parsed by a pattern, and Timestamps are formatted. Bad input is logged and returned
 * unchanged or as null instead of throwing. Each call creates its own SimpleDateFormat, so no
 * formatter instance is shared between threads.
 */
package com.taldelor.smartforms.utils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日期格式化工具
 */
public class DateFmtUtils {
	private static final Logger LOG = LoggerFactory.getLogger(DateFmtUtils.class);

	private static final ZoneId BJ_ZONE = ZoneId.of("Asia/Shanghai");

	private static final DateTimeFormatter BJ_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * 把BPM返回的UTC时间（ISO 8601，例如 2018-03-09T10:27:01Z）转为北京时间字符串 yyyy-MM-dd HH:mm:ss
	 * @param bpmDate BPM时间
	 * @return 北京时间；为空时返回原值，无法解析时返回原值
	 */
	public static String formatBpmDateToBJDate(String bpmDate) {
		if (StringUtils.isBlank(bpmDate)) {
			return bpmDate;
		}
		String str = bpmDate.trim();
		Instant instant = null;
		try {
			// The offset-bearing form is tried first, so both a trailing Z and an offset such as
			// +08:00 are accepted and converted to the same instant.
			instant = OffsetDateTime.parse(str).toInstant();
		} catch (DateTimeParseException e) {
			try {
				// 不带时区的时间按UTC处理
				instant = LocalDateTime.parse(str).toInstant(ZoneOffset.UTC);
			} catch (DateTimeParseException e2) {
				LOG.warn("无法解析BPM时间：" + bpmDate);
				return bpmDate;
			}
		}
		// Example: 2018-03-09T10:27:01Z becomes 2018-03-09 18:27:01, which is UTC+8. Fractional
		// seconds are dropped by the pattern.
		return BJ_FORMATTER.format(instant.atZone(BJ_ZONE));
	}

	/**
	 * 按格式解析日期字符串
	 * @param dateStr 日期字符串
	 * @param pattern 格式，例如 yyyy-MM-dd HH:mm:ss
	 * @return 日期，为空或无法解析时返回null
	 */
	public static Date formatDateString(String dateStr, String pattern) {
		if (StringUtils.isBlank(dateStr)) {
			return null;
		}
		try {
			// SimpleDateFormat is lenient by default and may stop parsing before the end of the
			// text. So "2020-13-01" with yyyy-MM-dd rolls over to 2021-01-01, and trailing
			// characters after a valid date are ignored.
			return new SimpleDateFormat(pattern).parse(dateStr.trim());
		} catch (ParseException e) {
			LOG.warn("无法按格式" + pattern + "解析日期：" + dateStr);
			return null;
		}
	}

	/**
	 * 按格式输出时间
	 * @param time    时间
	 * @param pattern 格式
	 * @return 时间字符串，时间为null时返回空串
	 */
	public static String formatDate(Timestamp time, String pattern) {
		if (time == null) {
			return "";
		}
		return new SimpleDateFormat(pattern).format(time);
	}
}
