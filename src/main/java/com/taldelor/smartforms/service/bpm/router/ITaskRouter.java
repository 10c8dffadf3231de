package com.taldelor.smartforms.service.bpm.router;

import com.taldelor.smartforms.exentity.HttpReturnStatus;

import java.util.Map;

public interface ITaskRouter {
    /**
     * 根据给定的参数执行任务路由
     *
     * @return 返回执行的结果，
     * <br>    如果返回的Map为空则说明执行成功；
     * <br>    否则包含错误结果
     */
    Map<String, HttpReturnStatus> execute(Map<String, Object> params) throws Exception;
}
