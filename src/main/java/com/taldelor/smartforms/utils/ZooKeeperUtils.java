package com.taldelor.smartforms.utils;

/**
 * <p>Description: Zookeeper工具类。</p>
 *
 */
public class ZooKeeperUtils {
}
