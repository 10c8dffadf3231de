/*
 * Implementations take a parameter map and return a ReturnObjStatus.
 */
package com.taldelor.smartforms.ws;

import com.taldelor.smartforms.ws.common.ReturnObjStatus;

import java.util.Map;

public interface IWSMapper {
    /**
     * 接口入口函数
     */

    ReturnObjStatus execute(Map<String, Object> parameters);

}
