/*
 * Caches instance and task detail results as attributes of one HttpServletRequest, so each entry
 * lives only as long as that request. Keys are a fixed prefix joined with the id, and instance and
 * task entries use different prefixes, so the same id can be stored once for each kind. The exist
 * methods report whether a non-null value is stored, the add methods store one, and the get
 * methods cast it back to HttpReturnStatus.
 */
package com.taldelor.smartforms.utils.bpm;

import com.taldelor.smartforms.exentity.HttpReturnStatus;

import javax.servlet.http.HttpServletRequest;

/**
 * BPM相关数据的缓存处理类
 */
public class BpmCacheDataUtils {

    /**
     * Request范围内Attribute中存放实例详细的属性名前缀
     */
    private static final String INSTANCE_CACHE_NAME = "__instance_cache_";
    /**
     * Request范围内Attribute中存放任务详细信息的缓存前缀
     */
    private static final String TASK_CACHE_NAME = "__task_cache_";

    /**
     * 判断实例详细信息是否加入了缓存
     * @param request
     * @param instanceId
     * @return
     */
    public static boolean existInstance(HttpServletRequest request, String instanceId) {
        boolean result = false;
        // The key is plain string concatenation, so a null id still forms a key ending in "null"
        // instead of failing.
        Object cacheObj = request.getAttribute(INSTANCE_CACHE_NAME + instanceId);
        if (cacheObj != null) {
            result = true;
        }
        return result;
    }

    /**
     * 加入实例信息
     * @param request
     * @param instanceId
     * @param instanceStatus
     */
    public static void addInstance(HttpServletRequest request, String instanceId, HttpReturnStatus instanceStatus) {
        // Under the Servlet API, storing a null status has the same effect as removing the
        // attribute, so a later existInstance returns false.
        request.setAttribute(INSTANCE_CACHE_NAME + instanceId, instanceStatus);
    }

    /**
     * 从缓存数据中取实例详细信息
     * @param request
     * @param instanceId
     * @return
     */
    public static HttpReturnStatus getInstance(HttpServletRequest request, String instanceId){
        // Returns null when nothing is stored; a ClassCastException is thrown if some other type
        // sits under the same key.
        HttpReturnStatus httpStatus = (HttpReturnStatus) request.getAttribute(INSTANCE_CACHE_NAME + instanceId);
        return httpStatus;
    }

    /**
     * 判断任务详细信息是否存入缓存
     * @param request
     * @param taskId
     * @return
     */
    public static boolean existTask(HttpServletRequest request, String taskId) {
        boolean result = false;
        // The task prefix differs from the instance prefix, so task and instance entries with the
        // same id never overwrite each other.
        Object cacheObj = request.getAttribute(TASK_CACHE_NAME + taskId);
        if (cacheObj != null) {
            result = true;
        }
        return result;
    }

    /**
     * 加入任务信息
     * @param request
     * @param taskId
     * @param taskStatus
     */
    public static void addTask(HttpServletRequest request, String taskId, HttpReturnStatus taskStatus) {
        request.setAttribute(TASK_CACHE_NAME + taskId, taskStatus);
    }

    /**
     * 从缓存数据中取任务详细信息
     * @param request
     * @param taskId
     * @return
     */
    public static HttpReturnStatus getTask(HttpServletRequest request, String taskId){
        HttpReturnStatus httpStatus = (HttpReturnStatus) request.getAttribute(TASK_CACHE_NAME + taskId);
        return httpStatus;
    }
}
