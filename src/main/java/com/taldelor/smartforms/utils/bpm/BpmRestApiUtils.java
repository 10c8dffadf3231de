/*
 * Base class for BPM REST helpers: each constructor stores the global config and builds a
 * BpmClientUtils client from it, and subclasses reach both through protected fields. downloadFile
 * lets the client fetch the file, then builds the local path from the save directory and either
 * the requested name or the name the client returned. closeClient should be called once the object
 * is no longer used.
 */
package com.taldelor.smartforms.utils.bpm;

import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;

/**
 * BPM Rest API公共操作基类
 */
public class BpmRestApiUtils {

    /**
     * HTTP请求封装类
     */
    protected BpmClientUtils clientUtils;

    /**
     * Bpm全局配置信息
     */
    protected BpmGlobalConfig bpmGlobalConfig;

    /**
     * 指定BPM全局配置信息的构造函数
     * @param bpmGlobalConfig BPM全局配置信息
     * @param isAdmin 是否管理员
     */
    public BpmRestApiUtils(BpmGlobalConfig bpmGlobalConfig, boolean isAdmin){
        this.bpmGlobalConfig = bpmGlobalConfig;
        // The client is built from the same config object kept in bpmGlobalConfig.
        clientUtils = new BpmClientUtils(bpmGlobalConfig, isAdmin);
    }

    /**
     * 指定BPM全局配置信息的构造函数
     * @param bpmGlobalConfig BPM全局配置信息
     * @param isAdmin 是否管理员
     * @param servletContext WEB容器属性类
     */
    public BpmRestApiUtils(BpmGlobalConfig bpmGlobalConfig, boolean isAdmin, ServletContext servletContext){
        this.bpmGlobalConfig = bpmGlobalConfig;
        clientUtils = new BpmClientUtils(bpmGlobalConfig, isAdmin, servletContext);
    }

    /**
     * 获取当前会话
     * @return
     */
    protected final Session getSession(){
        // Shiro's no-argument getSession creates a session if the current subject has none.
        Session session = SecurityUtils.getSubject().getSession();
        return session;
    }

    /**
     * 当不在使用的时候，关闭申请的链接池，否则不关，资源就会耗尽！
     */
    public final void closeClient() {
        clientUtils.closeClient();
    }

    /**
     * 下载BPM临时产生的文件到指定目录
     * @param request Http请求相关参数，在源码里可以获取Cookie，借助Cookie判断是否过期，如果过期则可重新登录一次并把登录信息重新放入session
     * @param downloadUrl 下载的地址
     * @param saveDiskPath 本地磁盘保存路径
     * @return 返回文件在本地磁盘保存的路径
     */
    public String downloadFile(HttpServletRequest request, String downloadUrl, String saveDiskPath){
        // An empty name makes the path use the file name the client returns.
        return downloadFile(request, downloadUrl, saveDiskPath, "");
    }

    /**
     * 下载BPM临时产生的文件到指定目录
     * @param request Http请求相关参数，在源码里可以获取Cookie，借助Cookie判断是否过期，如果过期则可重新登录一次并把登录信息重新放入session
     * @param downloadUrl 下载的地址
     * @param saveDiskPath 本地磁盘保存路径
     * @param saveFileName 保存文件的名称
     * @return 返回文件在本地磁盘保存的路径
     */
    public String downloadFile(HttpServletRequest request, String downloadUrl, String saveDiskPath, String saveFileName){
        String downDefName = clientUtils.downloadFile(request, downloadUrl, saveDiskPath, saveFileName);
        // A blank name from the client counts as a failed download, so an empty string is returned
        // instead of a path.
        if (StringUtils.isBlank(downDefName)) {
            return "";
        }
        String tmpSavePath = saveDiskPath;
        // Backslashes become slashes and one trailing slash is ensured, e.g. "C:\tmp" becomes
        // "C:/tmp/".
        tmpSavePath = tmpSavePath.replace("\\","/");
        tmpSavePath = tmpSavePath.endsWith("/") ? tmpSavePath : tmpSavePath + "/";
        // With saveFileName "" and a returned name "a.pdf", the result is "C:/tmp/a.pdf".
        if (StringUtils.isBlank(saveFileName)) {
            tmpSavePath += downDefName;
        }else{
            tmpSavePath += saveFileName;
        }
        return tmpSavePath;
    }
}
