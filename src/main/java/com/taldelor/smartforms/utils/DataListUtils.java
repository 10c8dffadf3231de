/*
 * Copies a list into new instances of a given class, making one new object per source item in
 * order and shallow-copying matching bean properties with Spring BeanUtils.
 */
package com.taldelor.smartforms.utils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.util.CollectionUtils;

/**
 * 通用数据列表操作类
 **/
public class DataListUtils {
    private static Logger LOG = LoggerFactory.getLogger(DataListUtils.class);

    /**
     * 克隆数据列表
     * @param srcList - 原数据列表
     * @param cls - 返回目标列表类型
     * @return
     */
    public static <T> List<T> cloneList(List<T> srcList,Class<?> cls){
        List <T> tmpMetaList = new ArrayList <>();
        if(!CollectionUtils.isEmpty(srcList)){
            try{
                for(T item:srcList){
                    // cls needs an accessible no-argument constructor; the cast is unchecked, so a
                    // class unrelated to T only fails later, where items are used.
                    T tmpObj = (T) cls.newInstance();
                    BeanUtils.copyProperties(item,tmpObj);
                    tmpMetaList.add(tmpObj);
                }
                return tmpMetaList;
            }catch (Exception ex){
                // On any exception the error is logged and the loop stops, so the objects copied
                // so far are returned.
                LOG.error("克隆数据列表时发生异常！",ex);
            }
        }
        return tmpMetaList;
    }
}
