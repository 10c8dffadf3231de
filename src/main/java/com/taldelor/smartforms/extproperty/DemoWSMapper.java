/*
 * Minimal IWSMapper implementation that echoes its input: execute wraps the received parameter map
 * in a success ReturnObjStatus without reading or changing it.
 */
package com.taldelor.smartforms.extproperty;

import com.taldelor.smartforms.ws.IWSMapper;
import com.taldelor.smartforms.ws.common.ReturnObjStatus;

import java.util.Map;

/**
 * 统一接口入口(SmartCommonWs, /console/reqExtprop/execute)的扩展类例子: 原样返回收到的参数
 */
public class DemoWSMapper implements IWSMapper {
    @Override
    public ReturnObjStatus execute(Map<String, Object> parameters) {
        return ReturnObjStatus.success(parameters);
    }
}
