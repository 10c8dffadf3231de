/*
 * Serves the console pages and JSON endpoints for managing webhook records: listing them a page at
 * a time, creating or updating, deleting in bulk, and sending a test delivery. Page handlers only
 * build a ModelAndView naming a view. Data handlers read the current user's number and name from
 * the session and pass them, with the request values, to WebHookService. Save and delete catch
 * every exception and report the outcome in a map, so failures reach the client as a JSON body
 * instead of an error page.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.Webhook;
import com.taldelor.smartforms.extproperty.WebHookAgent;
import com.taldelor.smartforms.service.OrgRoleService;
import com.taldelor.smartforms.service.WebHookService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/console/webhook")
public class WebhookController extends BaseWebController{
	
	 private static final Logger LOG = LoggerFactory.getLogger(WebhookController.class);
	    
	 @Autowired
	 private OrgRoleService orgRoleService;
	 
	 @Autowired
	 private WebHookService webHookService;
	 
	 
	 
	 @RequestMapping("/index")
	 public ModelAndView index(String reqType) {
		 ModelAndView modelAndView = new ModelAndView();
		 modelAndView.addObject("reqType", reqType);
		 // Session attributes are read without null checks, so a session with no logged-in user
		 // simply puts nulls into the model.
		 modelAndView.addObject("empNum", getSession().getAttribute("_currUserNum"));
		 modelAndView.addObject("empName", getSession().getAttribute("_currUserName"));
		 modelAndView.addObject("pusher", getSession().getAttribute("_currUserNickName"));
		 modelAndView.setViewName("/console/webhook/adminIndex");
		 return modelAndView;
	 }
	 
	
	 @RequestMapping("/shows")
	 @ResponseBody
	 public Map<String, Object> shows(Integer page, Integer rows,String pusher,String reqType) {
		 Object empNum = getSession().getAttribute("_currUserNum");
		 Object empName = getSession().getAttribute("_currUserName");
		 // Paging and filter values go through unchanged, together with the session user's number
		 // and name, and the service builds the whole response map.
		 return webHookService.getService(page, rows,pusher, reqType,empNum,empName);
	 }
	 
	 //设置
	 @RequestMapping("/setFormId")
	 public ModelAndView setAppId(){
		 ModelAndView mav = new ModelAndView();
		 mav.setViewName("/console/webhook/app/index");
		 return mav;
	 }
	 
	 @RequestMapping("/dataView")
	 public ModelAndView dataView(String appid){
		 ModelAndView model = new ModelAndView("/console/webhook/app/dataGrid");
		 model.addObject("appid", appid);
		 return model;
	 }
	 
	 @RequestMapping("/saveOrUpdate")
	 @ResponseBody
	 public Map<String, Object> saveOrUpdate(Webhook webhook){
		 Object name = getSession().getAttribute("_currUserName");
		 Map<String, Object> results = new HashMap<String, Object>();
		 try {
			 boolean saveReq = false;
			 // Audit fields are only stamped when a user name is in the session, and only an empty
			 // hookId marks a new record.
			 if(name != null) {
				 if (StringUtils.isEmpty(webhook.getHookId())) {
					 //新增
					 webhook.setHookId("hookId:" + UUID.randomUUID());
					 webhook.setCreator(name.toString());
					 webhook.setCreateTime(new Timestamp(System.currentTimeMillis()));
					 saveReq = true;
				 }
				 webhook.setUpdateBy(name.toString());
				 webhook.setUpdateTime(new Timestamp(System.currentTimeMillis()));
			 }
			 
			 // Only a record that just received a generated id is inserted; every other request
			 // goes down the update path.
			 if (saveReq) {
				 this.webHookService.save(webhook);
			 	}else {
					 // The stored creator and create time are copied onto the incoming object so
					 // an update cannot overwrite them with client-sent values.
					 Webhook info = this.webHookService.findById(webhook.getHookId());
					 webhook.setCreateTime(info.getCreateTime());
					 webhook.setCreator(info.getCreator());
					 this.webHookService.update(webhook);
				}
			 
			 results.put("state", true);
		 }catch(Exception e){
			 LOG.error(e.getMessage(),e);
			 results.put("state", false);
			 results.put("msg", e.getMessage());
		 }
		 return results;
	 }
	 
	 @RequestMapping("/delete")
	 @ResponseBody
	 public Map<String, Object> delete(@RequestParam("hookIds[]") List<String> hookIds){
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			List<Webhook> webhooks = new ArrayList<>();
			Webhook info;
			// Each id is looked up first, and the loaded records are then removed in a single
			// service call.
			for(String id:hookIds){
				info = webHookService.findById(id);
				webhooks.add(info);
			}
			webHookService.delete(webhooks);
			map.put("code", 200);
			map.put("msg", "删除成功");
			return map;
		} catch (Exception e) {
			LOG.error("删除本地服务信息失败",e );
			// Failures return code -1 with the exception message, in contrast to 200 on success.
			map.put("code", -1);
			map.put("msg", e.getMessage());
		}
		return map;
	 }
	 
	 
	 @RequestMapping("/test")
	 @ResponseBody
	 public JSONObject test(Webhook webhook) {
		 // A fixed sample payload in JSON form is what the test sends to the webhook's target.
		 String message  = "{\"source\":\"来自系统测试\",\"title\":\"系统测试\",\"draft\":\"系统管理员\",\"taskphase\":\"申请开通webhook订阅\", "
			 		+ "\"updateTime\":\"2018-03-09 18:27:01\",\"approval\":\"申请开通订阅，通过\",\"link\":\"http://mail.host.example:9448/smartforms/"
			 		+ "console/index.xsp\",\"formId\":\"docid:01253050-aec1-41c0-9205-9e4050d97756\",\"appId\":\"appid:95be00fc-e61d-45ee-9729"
			 		+ "-0b81220503a4\",\"bpdName\":\"系统流程\"}";
		 String map = WebHookAgent.test(webhook,message);
		 // The agent's reply string is parsed as a JSON object, so it must be valid JSON object
		 // text.
		 return JSONObject.parseObject(map);
	 }
}
