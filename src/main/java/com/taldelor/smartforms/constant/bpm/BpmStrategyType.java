/*
 * Holds string constants for archiving: two values name the scheduling mode (cron times or a day
 * count) and two name the target range of process instances.
 */
package com.taldelor.smartforms.constant.bpm;

/**
 * @description bpm 策略
 */
public class BpmStrategyType {

    /*归档策略(ArchiveStrategy)*/
    public final static String ARCHIVE_SCHEDULE_CRONS = "crons"; //固定时间执行
    public final static String ARCHIVE_SCHEDULE_DAYNUM = "daynum"; //固定天数执行
    /*流程实例归档目标范围*/
    public final static String ARCHIVE_TRAGET_RANGE_ALL = "all";
    public final static String ARCHIVE_TRAGET_RANGE_SPEC = "specific";
}
