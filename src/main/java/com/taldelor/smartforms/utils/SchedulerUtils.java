/*
 * Sends form-encoded POST requests to a remote scheduler service to create or update a job and to
 * delete jobs, and returns the raw response body as a string. Both methods build the target URL
 * from the scheduler host in BpmGlobalConfig, take an HTTP client from a pool kept in the servlet
 * context, apply the configured BPM client timeout and set the same three headers. Each form field
 * is also echoed into a debug string that is logged before the request goes out, and the response
 * text is logged after it returns.
 */
package com.taldelor.smartforms.utils;

import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.Charsets;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class SchedulerUtils {

  private static final Logger LOG = LoggerFactory.getLogger(SchedulerUtils.class);

  /**
   * 调度服务 提交任务方法
   * 
   * @param request
   * @param bpmcfg 
   * @param jobId 唯一标识
   * @param cronExp
   * @param jobName
   * @param taskJobName
   * @param updateBy
   * @return
   * @throws IOException
   */
  public static String saveScheduleJob(HttpServletRequest request, BpmGlobalConfig bpmcfg, String jobId, String cronExp, String jobName, 
      String taskJobName, String updateBy) throws IOException {
    String scheduleHost = bpmcfg.getSchedulerHost();
    // A blank host becomes "/", which yields the relative URL
    // "/console/quartz/saveOrUpdate.action".
    scheduleHost = StringUtils.isBlank(scheduleHost) ? "/" : scheduleHost;
    scheduleHost = scheduleHost.endsWith("/") ? scheduleHost : scheduleHost + "/";
    String url = scheduleHost + "console/quartz/saveOrUpdate.action";
    LOG.debug("saveScheduleJob url: " + url);
    CloseableHttpClient httpClient = HttpClientUtils.getConnectionInPool(request.getServletContext());
    HttpPost httpPost = new HttpPost(url);
    RequestConfig reqcfg = HttpClientUtils.getRequestConfig(bpmcfg.getBpmClientTimeout());
    httpPost.setConfig(reqcfg);
    httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
    httpPost.setHeader("Accept", "application/json");
    httpPost.setHeader("Content-Language", "zh-CN");
    StringBuffer debugMsg = new StringBuffer();
    // Form fields sent: jobName goes out both as jobName and as description, updateBy both as
    // creator and as updateBy, jobType is always "custom" and runDuration always "-1".
    List<NameValuePair> nvParams = new ArrayList<NameValuePair>();
    nvParams.add(new BasicNameValuePair("jobId", jobId));
    debugMsg.append("jobId=" + jobId + ", ");
    nvParams.add(new BasicNameValuePair("cronExpression", cronExp));
    debugMsg.append("cronExpression=" + cronExp + ", ");
    nvParams.add(new BasicNameValuePair("jobName", jobName));
    debugMsg.append("jobName=" + jobName + ", ");
    nvParams.add(new BasicNameValuePair("description", jobName));
    debugMsg.append("description=" + jobName + ", ");
    nvParams.add(new BasicNameValuePair("jobType", "custom"));
    debugMsg.append("jobType=custom, ");
    nvParams.add(new BasicNameValuePair("schedulerName", taskJobName));
    debugMsg.append("schedulerName=" + taskJobName + ", ");
    nvParams.add(new BasicNameValuePair("runDuration", "-1"));
    debugMsg.append("runDuration=-1, ");
    nvParams.add(new BasicNameValuePair("creator", updateBy));
    debugMsg.append("creator=" + updateBy + ", ");
    nvParams.add(new BasicNameValuePair("updateBy", updateBy));
    debugMsg.append("updateBy=" + updateBy);
    // Fields are form-encoded as UTF-8 so that non-ASCII job names survive; the Content-Language
    // header does not change this encoding.
    httpPost.setEntity(new UrlEncodedFormEntity(nvParams, Charsets.UTF_8));
    LOG.debug("post params: " + debugMsg);
    HttpContext httpCtx = HttpClientContext.create();
    CloseableHttpResponse response = httpClient.execute(httpPost, httpCtx);
    // The body is read as UTF-8 and returned unparsed, and the HTTP status code is not inspected
    // here, so callers must interpret the text themselves.
    String msg = EntityUtils.toString(response.getEntity(), "UTF-8");
    LOG.debug("return msg: " + msg);
    response.close();
    httpClient.close();
    return msg;
  }

  /**
   * 调度服务 删除任务方法
   * 
   * @param request
   * @param bpmcfg
   * @param jobIdList
   * @return
   * @throws IOException
   */
  public static String deleteScheduleJob(HttpServletRequest request, BpmGlobalConfig bpmcfg, List<String> jobIdList) throws IOException {
    String scheduleHost = bpmcfg.getSchedulerHost();
    scheduleHost = StringUtils.isBlank(scheduleHost) ? "/" : scheduleHost;
    scheduleHost = scheduleHost.endsWith("/") ? scheduleHost : scheduleHost + "/";
    String url = scheduleHost + "console/quartz/deletTasks.action";
    LOG.debug("deleteScheduleJob url: " + url);
    CloseableHttpClient httpClient = HttpClientUtils.getConnectionInPool(request.getServletContext());
    HttpPost httpPost = new HttpPost(url);
    RequestConfig reqcfg = HttpClientUtils.getRequestConfig(bpmcfg.getBpmClientTimeout());
    httpPost.setConfig(reqcfg);
    httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
    httpPost.setHeader("Accept", "application/json");
    httpPost.setHeader("Content-Language", "zh-CN");
    List<NameValuePair> nvParams = new ArrayList<NameValuePair>();
    StringBuffer debugMsg = new StringBuffer();
    // jobIds only feeds the debug log; the request itself carries one jobsId[] field per id.
    String jobIds = "";
    // Null or empty lists and blank ids are skipped, so an empty list posts a form with no fields.
    // Example: ["a", " ", "b"] sends jobsId[]=a and jobsId[]=b and logs "jobsId[]=a,b,".
    if (!CollectionUtils.isEmpty(jobIdList)) {
      for (int i = 0; i < jobIdList.size(); i++) {
        String jid = jobIdList.get(i);

        if (StringUtils.isNotBlank(jid)) {
          jobIds += jid + ",";
          nvParams.add(new BasicNameValuePair("jobsId[]", jid));
        }
      }
    }
    debugMsg.append("jobsId[]=" + jobIds);
    httpPost.setEntity(new UrlEncodedFormEntity(nvParams, Charsets.UTF_8));
    LOG.debug("post params: " + debugMsg);
    HttpContext httpCtx = HttpClientContext.create();
    // As in saveScheduleJob, the response text comes back whatever the status code, and the caller
    // interprets it.
    CloseableHttpResponse response = httpClient.execute(httpPost, httpCtx);
    String msg = EntityUtils.toString(response.getEntity(), "UTF-8");
    LOG.debug("return msg: " + msg);
    response.close();
    httpClient.close();
    return msg;
  }
}
