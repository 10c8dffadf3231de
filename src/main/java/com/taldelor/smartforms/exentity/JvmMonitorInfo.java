package com.taldelor.smartforms.exentity;

import java.io.Serializable;

/**
 * JVM运行信息
 */
public class JvmMonitorInfo implements Serializable {

}
