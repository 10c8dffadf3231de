/*
 * Reads and writes numbered properties of business objects by reflection: a number n selects a
 * method named setNextOwners_n, getNextOwners_n, setSignCount_n or setResult_n. Each String
 * overload takes the digits after the last underscore of a variable name and passes them to the
 * matching int overload. The int overload clamps the number to the range 0 to 20, looks up the
 * public method on the object's runtime class and invokes it. Failures are logged and not
 * rethrown: setters just return, and getters fall back to an empty list.
 */
package com.taldelor.smartforms.utils.bpm;

import com.taldelor.smartforms.exentity.BpmCommonBusObject;
import com.taldelor.smartforms.exentity.BpmRouteConditionResult;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BPM处理环节关键变量赋值类
 */
public class BpmRoutingBoVarUtils {
    /**
     * 日志输出类
     */
    private static final Logger LOG = LoggerFactory.getLogger(BpmRoutingBoVarUtils.class);

    /**
     * 设置下一节点提交处理人的相关动态属性值
     * @param assignVarName 动态属性的名称，可能的值有：getNextOwners_1，setNextOwners_2等等以及setRouteResult_3等等
     * @param pubBo 共享的业务BO类对象
     * @param owners 下一环节提交处理人的信息
     */
    @SuppressWarnings("unused")
    public static void setNextOwners(String assignVarName, BpmCommonBusObject pubBo, List<String> owners) {
        int assignNum = 0;

        try {
            // Example: "setNextOwners_3" has its last "_" at index 13, so substring(14) is "3". A
            // name with no underscore has its first character skipped, so "n7" gives 7. A trailing
            // "_" leaves an empty string, and parseInt then throws a NumberFormatException that is
            // caught below.
            int pos = assignVarName.lastIndexOf("_");
            pos = pos < 0 ? 0 : pos;
            assignNum = Integer.parseInt(assignVarName.substring(pos + 1));
            // Only parseInt can throw NumberFormatException here, because the int overload catches
            // its own exceptions.
            setNextOwners(assignNum, pubBo, owners);
        } catch (NumberFormatException nex) {
            LOG.error("下一处理人的名称序号转换失败！变量名称：" + assignVarName, nex);
        }
    }

    /**
     * 设置下一节点提交处理人的相关动态属性值
     * @param ownerNum 动态属性的序号，可能的值为1，2，3等等
     * @param pubBo 共享的业务BO类对象
     * @param owners 下一环节提交处理人的信息
     */
    @SuppressWarnings({"unchecked"})
    public static void setNextOwners(int ownerNum, BpmCommonBusObject pubBo, List<String> owners) {
        // Clamps to 0..20: 25 becomes 20, -3 becomes 0, and 7 stays 7. The target class therefore
        // has to provide every suffix that can be requested.
        int num = ownerNum < 0 ? 0 : ownerNum > 20 ? 20 : ownerNum;
        try {
            // getClass returns the runtime class, so methods declared in a subclass of
            // BpmCommonBusObject are found. getMethod only finds public methods, including
            // inherited ones.
            Class<BpmCommonBusObject> boclass = (Class<BpmCommonBusObject>) pubBo.getClass();
            // getMethod matches parameter types exactly, so the setter has to be declared with a
            // List parameter. Otherwise the NoSuchMethodException is logged and no value is set.
            Method md = boclass.getMethod("setNextOwners_" + num, List.class);
            // Exceptions thrown inside the setter arrive wrapped in InvocationTargetException and
            // are caught by the general catch below.
            md.invoke(pubBo, owners);
        } catch (Exception ex) {
            LOG.error("程序在设置下一环节处理人的时候发生异常！", ex);
        }
    }

    /**
     * 设置下一节点提交处理人的当前可会签次数的相关动态属性值
     * @param ownerNum 动态属性的序号，可能的值为1，2，3等等
     * @param pubBo 共享的业务BO类对象
     * @param signCount 下一环节提交处理人的会签次数
     */
    @SuppressWarnings({"unchecked"})
    public static void setOwnerSignCount(int ownerNum, BpmCommonBusObject pubBo, int signCount){
        int num = ownerNum < 0 ? 0 : ownerNum > 20 ? 20 : ownerNum;
        try {
            Class<BpmCommonBusObject> boclass = (Class<BpmCommonBusObject>) pubBo.getClass();
            // The setter has to take a primitive int, because a method declared with Integer does
            // not match int.class. signCount is boxed for invoke and unboxed again by reflection.
            Method md = boclass.getMethod("setSignCount_" + num, int.class);
            md.invoke(pubBo, signCount);
        } catch (Exception ex) {
            LOG.error("程序在设置下一环节处理人会签数量的时候发生异常！", ex);
        }
    }

    /**
     * 设置下一节点提交处理人的当前可会签次数的相关动态属性值
     * @param signCountVarName 动态属性的名称，可能的值有：getNextOwners_1，setNextOwners_2等等以及setRouteResult_3等等
     * @param pubBo 共享的业务BO类对象
     * @param signCount 下一环节提交处理人的会签次数
     */
    @SuppressWarnings("unused")
    public static void setOwnerSignCount(String signCountVarName, BpmCommonBusObject pubBo, int signCount) {
        int assignNum = 0;

        try {
            int pos = signCountVarName.lastIndexOf("_");
            pos = pos < 0 ? 0 : pos;
            // The name is parsed the same way as in the owner overload, so "setSignCount_4"
            // targets setSignCount_4.
            assignNum = Integer.parseInt(signCountVarName.substring(pos + 1));
            setOwnerSignCount(assignNum, pubBo, signCount);
        } catch (NumberFormatException nex) {
            LOG.error("下一处理会签次数的名称序号转换失败！变量名称：" + signCountVarName, nex);
        }
    }

    /**
     * 获取下一节点提交处理人的相关动态属性值
     * @param ownerNum 动态属性的序号，可能的值为1，2，3等等
     * @param pubBo 共享的业务BO类对象
     * @return 下一环节提交处理人的信息
     */
    @SuppressWarnings("unchecked")
    public static List<String> getNextOwners(int ownerNum, BpmCommonBusObject pubBo) {
        int num = ownerNum < 0 ? 0 : ownerNum > 20 ? 20 : ownerNum;
        // This empty list is returned when the lookup or the call fails. If the getter itself
        // returns null, null is returned instead.
        List<String> owners = new ArrayList<>();
        try {
            Class<BpmCommonBusObject> boclass = (Class<BpmCommonBusObject>) pubBo.getClass();
            Method md = boclass.getMethod("getNextOwners_" + num);
            // The getter's return value is cast without checking its element type.
            owners = (List<String>)md.invoke(pubBo);
        } catch (Exception ex) {
            LOG.error("程序在获取下一环节处理人列表的时候发生异常！ownerNum=" + ownerNum, ex);
        }

        return owners;
    }

    /**
     * 获取下一节点提交处理人的相关动态属性值
     * @param assignVarName 动态属性的名称，可能的值有：getNextOwners_1，setNextOwners_2等等以及setRouteResult_3等等
     * @param pubBo 共享的业务BO类对象
     * @return 下一环节提交处理人的信息
     */
    public static List<String> getNextOwners(String assignVarName, BpmCommonBusObject pubBo) {
        List<String> owners = new ArrayList<>();
        int assignNum = 0;

        try {
            int pos = assignVarName.lastIndexOf("_");
            pos = pos < 0 ? 0 : pos;
            assignNum = Integer.parseInt(assignVarName.substring(pos + 1));
            // Parsing failures keep the empty default list, and failures inside the int overload
            // give its own empty list.
            owners = getNextOwners(assignNum, pubBo);
        } catch (NumberFormatException nex) {
            LOG.error("程序在获取下一环节处理人列表的时候发生异常！变量名称：" + assignVarName, nex);
        }

        return owners;
    }

    /**
     * 设置路由条件结果的相关动态属性值
     * @param routeVarName 动态属性的名称，可能的值有：setRouteResult_1，setRouteResult_2等等
     * @param resultBo 路由条件结果的共享对象
     * @param resultStatus 路由条件的状态
     */
    @SuppressWarnings("unused")
    public static void setRouteResult(String routeVarName, BpmRouteConditionResult resultBo, String resultStatus) {
        int varnum = 0;
        try {
            int pos = routeVarName.lastIndexOf("_");
            pos = pos < 0 ? 0 : pos;
            // Example: "setRouteResult_2" parses to 2, which selects setResult_2 on the result
            // object.
            varnum = Integer.parseInt(routeVarName.substring(pos + 1));
            setRouteResult(varnum, resultBo, resultStatus);
        } catch (NumberFormatException nex) {
            LOG.error("路由条件结果的名称序号转换失败！变量名称：" + routeVarName, nex);
        }
    }

    /**
     * 设置路由条件结果的相关动态属性值
     * @param varNum 动态属性的序号，可能的值为1，2，3等等
     * @param resultBo 路由条件结果的共享对象
     * @param resultStatus 路由条件的状态
     */
    public static void setRouteResult(int varNum, BpmRouteConditionResult resultBo, String resultStatus){
        // Uses the same 0..20 clamp as the owner methods.
        int num = varNum < 0 ? 0 : varNum > 20 ? 20 : varNum;
        try {
            @SuppressWarnings("unchecked")
            Class<BpmRouteConditionResult> boclass = (Class<BpmRouteConditionResult>) resultBo.getClass();
            // Requires a public setResult_n method that takes a single String parameter.
            Method md = boclass.getMethod("setResult_" + num, String.class);
            md.invoke(resultBo, resultStatus);
        } catch (Exception ex) {
            LOG.error("程序在设置路由条件结果的时候发生异常！", ex);
        }
    }
}
