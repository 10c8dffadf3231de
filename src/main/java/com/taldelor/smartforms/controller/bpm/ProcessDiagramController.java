/*
 * Serves the web console's process-diagram pages and the JSON calls behind them. Page handlers
 * fill a ModelAndView with ids and stored diagram data, then pick a view. JSON handlers return
 * maps whose keys ("result", "success", "msg", "total", "rows") the pages read. Snapshot-based
 * handlers first load a BpmProcessSnapshot and then pass its bpd id, process app id and snapshot
 * bpd id to ProcessDiagramService as the lookup key, with a language resource name choosing one
 * language version. The controller keeps no per-request state in fields; everything persistent
 * goes through the two injected services.
 */
package com.taldelor.smartforms.controller.bpm;

import com.taldelor.smartforms.controller.BaseWebController;
import com.taldelor.smartforms.entity.bpm.BpmProcessSnapshot;
import com.taldelor.smartforms.entity.bpm.BpmProcessUserDiagram;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.service.bpm.BpmProcessSnapshotService;
import com.taldelor.smartforms.service.bpm.ProcessDiagramService;
import com.taldelor.smartforms.utils.AESUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Each handler builds a new map or ModelAndView per call, so requests share nothing but the
 * services and the logger.
 */
@Controller 
@RequestMapping("/console/diagram")
public class ProcessDiagramController extends BaseWebController {

	private static final Logger LOG = LoggerFactory.getLogger(ProcessDiagramController.class);
	
	@Autowired
	private ProcessDiagramService processDiagramService;
	@Autowired
	private BpmProcessSnapshotService bpmProcessSnapshotService;
	
	@RequestMapping("/diagramManage")
	public ModelAndView diagramManage(String snapshotId, String langres) {
		ModelAndView mav = new ModelAndView();
		mav.addObject("langResVer", langres);
		if (StringUtils.isNotBlank(snapshotId)) {
			//读取快照对应的设计图
			BpmProcessSnapshot snapshot = bpmProcessSnapshotService.getSnapshotById(snapshotId);
			// The lookup key comes from the snapshot, not from the request: the request's
			// snapshotId is the snapshot's own id, while the diagram is keyed by bpd id, process
			// app id and snapshot bpd id plus the requested language.
			Optional<BpmProcessUserDiagram> optdiagram = processDiagramService.getDiagram(snapshot.getBpdId(), snapshot.getProcessAppId(), snapshot.getSnapshotBpdId(), langres);
			// If no diagram is stored, a newly constructed one stands in, so the view still gets
			// the bpd and app ids and whatever getDiagramData returns on an empty object.
			BpmProcessUserDiagram diagram = new BpmProcessUserDiagram();
			if(optdiagram.isPresent())
				diagram = optdiagram.get();			
			mav.addObject("bpdId", snapshot.getBpdId());
			mav.addObject("procAppId", snapshot.getProcessAppId());
			// The names cross over here: the model's "snapshotId" carries the snapshot bpd id and
			// "snapshotUid" carries the snapshot's own id, which is what the save call sends back.
			mav.addObject("snapshotId", snapshot.getSnapshotBpdId());
			mav.addObject("snapshotUid", snapshot.getSnapshotId());
			mav.addObject("diagramData", diagram.getDiagramData());
		}
		mav.setViewName("/bpmportal/center/editDiagram");
		return mav;
	}
	
	@RequestMapping("/editSubDiagram")
	public ModelAndView editSubDiagram(String poid, String procAppId, String snapshotId, String langres) {
		ModelAndView mav = new ModelAndView();
		mav.addObject("langResVer", langres);
		// Unlike diagramManage, the caller supplies the three key parts directly, so no snapshot
		// lookup happens and the snapshot uid and parent node bpd id are read from the stored
		// diagram instead.
		Optional<BpmProcessUserDiagram> optdiagram = processDiagramService.getDiagram(poid, procAppId, snapshotId, langres);
		BpmProcessUserDiagram diagram = new BpmProcessUserDiagram();
		if(optdiagram.isPresent())
			diagram = optdiagram.get();
		mav.addObject("bpdId", poid);
		mav.addObject("procAppId", procAppId);
		mav.addObject("snapshotId", snapshotId);
		mav.addObject("snapshotUid", diagram.getSnapshotUid());
		mav.addObject("diagramData", diagram.getDiagramData());
		mav.addObject("parentNodeBpdId", diagram.getParentNodeBpdId());
		mav.setViewName("/bpmportal/center/editDiagram");
		return mav;
	}
	
	@RequestMapping("/createDiagram")
	public ModelAndView createDiagram(String diagramId) {
		ModelAndView mav = new ModelAndView();
		// A blank id becomes "", which still goes to load. Diagram data and alt name are added
		// only when load returns a diagram, so the page opens empty for a new diagram.
		diagramId = StringUtils.isBlank(diagramId)?"":diagramId;
		mav.addObject("diagramId", diagramId);
		BpmProcessUserDiagram diagram = processDiagramService.load(diagramId);
		if(diagram!=null){
			mav.addObject("diagramData", diagram.getDiagramData());
			mav.addObject("diagramAltName", diagram.getDiagramAltName());
		}
		mav.setViewName("/bpmportal/center/createDiagram");
		return mav;
	}

	@RequestMapping("/saveCreatedDiagram")
	@ResponseBody
	public Map<String, Object> saveCreatedDiagram(String diagramId, String diagramAltName, String diagramData){
		Map<String, Object> msg = new HashMap<>();
		try{
			// The id returned in the response is read from the saved diagram, so a call with no id
			// gets back whatever id the service assigned. Any exception turns into result "error"
			// with its message.
			BpmProcessUserDiagram diagram = processDiagramService.saveOrUpdate(diagramId, diagramAltName, diagramData);
			msg.put("result", "success");
			msg.put("diagramId", diagram.getDiagramId());
			msg.put("msg", "流程图保存成功！");
		}catch(Exception e){
			LOG.error("保存或更新流程图失败！", e);
			msg.put("result", "error");
			msg.put("msg", e.getMessage());
		}
		return msg;
	}
	
	@RequestMapping("/listDiagram")
	@ResponseBody
	public ModelAndView listDiagram(){
		ModelAndView mav = new ModelAndView();
		mav.setViewName("/bpmportal/center/listCreatedDiagram");
		return mav;
	}
	
	@RequestMapping("/listCreatedDiagram")
	@ResponseBody
	public Map<String, Object> listCreatedDiagram(int page, int rows){
		Map<String, Object> data = new HashMap<>();
		List<BpmProcessUserDiagram> diagrams = new ArrayList<>();
		try{
			// The AtomicLong is handed to the service as a holder for the total count and is put
			// into the map as the AtomicLong object itself. If the service throws, the error is
			// logged and an empty map, with neither "total" nor "rows", is returned.
			AtomicLong ttlCount = new AtomicLong(0);
			diagrams = processDiagramService.listCreatedDiagram(page, rows, ttlCount);
			data.put("total", ttlCount);
			data.put("rows", diagrams);
		}catch(Exception e){
			LOG.error("获取所有流程图出错", e);
		}
		return data;
	}
	
	@RequestMapping("/getNodeInFoById")
	@ResponseBody
	public Map<String, Object> getNodeInFoById(String nodeId, String instanceId){
		Map<String, Object> data = new HashMap<>();
		List<Map<String, Object>> info = new ArrayList<>();
		try{
			// Only SmartformsException is caught; in that case info stays an empty list, so the
			// reply is total 0 with empty rows rather than an error flag.
			info = processDiagramService.getNodeInfoById(nodeId, instanceId);
		}catch(SmartformsException e){
			LOG.error("获取环节处理信息异常", e);
		}
		data.put("total", info.size());
		data.put("rows", info);
		return data;
	}
	
	//保存流程图
	@RequestMapping(value="/saveOrUpdateDiagram",method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> saveOrUpdateDiagram(String bpdId, String processAppId, String snapshotId, 
			String parentNodeBpdId, String diagramData, String langResVer, String snapshotUid){
		Map<String, Object> msg = new HashMap<>();
		try{
			// POST only. Success and failure are both reported in the "msg" key ("success" or
			// "error"), and on failure the exception text goes under "error".
			processDiagramService.saveOrUpdateDiagram(bpdId, processAppId, snapshotId, parentNodeBpdId, 
					diagramData, langResVer, snapshotUid);
			msg.put("msg", "success");
		}catch(SmartformsException e){
			LOG.error("流程图保存或更新失败", e);
			msg.put("msg", "error");
			msg.put("error", e.getMessage());
		}
		return msg;
	}
	
	@RequestMapping("/encrypt")
	@ResponseBody
	public Map<String, Object> encrypt(String instanceId){
		Map<String, Object> data = new HashMap<>();
		try {
			// The caller gets back the value returned by AESUtil.encrypt under "instanceId".
			// "state" reports whether encryption threw, with the exception message under "msg" on
			// failure.
			instanceId = AESUtil.encrypt(instanceId);
			data.put("instanceId", instanceId);
			data.put("state", true);
		} catch (Exception e) {
			data.put("state", false);
			data.put("msg", e.getMessage());
		}
		return data;
	}
	
	@RequestMapping(value="/exportBpmString",method = RequestMethod.POST)
	@ResponseBody 
	public void exportBpmDiagramString(String bpmString, HttpServletRequest request,HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("utf-8");
		response.setCharacterEncoding("utf-8");
		response.setContentType("text/xml;charset=utf-8");
		// The body is sent as an XML attachment, and nosniff keeps the browser from treating it as
		// another content type.
		response.setHeader("Content-Disposition", "attachment");
		response.setHeader("X-Content-Type-Options", "nosniff");
			// 前端提交的是URL编码后的流程图XML
			bpmString = URLDecoder.decode(bpmString,"UTF-8");
			response.getWriter().println( bpmString );
	}
	
	
	@RequestMapping("/deleteDiagram")
	@ResponseBody
	public Map<String, Object> deleteDiagram(@RequestParam(required = true, value = "diagramIds[]") String[] diagramIds) {
		Map<String, Object> resultMap=new HashMap<String, Object>();
		try {
			// An empty id array matches neither branch and yields an empty map with no "success"
			// key. The array is copied into a list because the service takes a List.
			if (diagramIds.length > 0) { 
				List<String> idlist = new ArrayList<String>();
				for (String id : diagramIds) {
					idlist.add(id);
				} 
				// "delcount" is whatever count the service reports, so it can be lower than the
				// number of ids sent.
				int delcount = processDiagramService.deleteDiagram(idlist); 
				resultMap.put("success", true);
				resultMap.put("msg", "删除流程设计图成功！");
				resultMap.put("delcount", delcount);
				return resultMap;
			} 
		} catch (Exception ex) {
			LOG.error("删除流程设计图失败！", ex);
			resultMap.put("success", false);
			resultMap.put("msg", "删除流程设计图失败！");
		}
		return resultMap;
	} 

	@RequestMapping("/diagramShow")
	public ModelAndView diagramShow(String bpdId, String processAppId) {
		ModelAndView mav = new ModelAndView();
		// Uses isEmpty rather than isBlank, so a whitespace-only bpdId still triggers a lookup.
		// The empty language argument asks the service for its default language version, and the
		// read-only view gets "" as snapshotId.
		if (!StringUtils.isEmpty(bpdId)) {
			BpmProcessUserDiagram diagram = new BpmProcessUserDiagram();
			Optional<BpmProcessUserDiagram> optdiagram = processDiagramService.getDefaultDiagramLangVer(bpdId,
					processAppId, "");
			if (optdiagram.isPresent())
				diagram = optdiagram.get();
			mav.addObject("bpdId", bpdId);
			mav.addObject("procAppId", processAppId);
			mav.addObject("snapshotId", "");
			mav.addObject("diagramData", diagram.getDiagramData());
		}
		mav.setViewName("/bpmportal/center/readonlyDiagram");
		return mav;
	}	
	@RequestMapping(value="/getDiagramLangVersions",method = RequestMethod.GET)
	@ResponseBody
	public Map<String,Object> getLangResVersion(HttpServletRequest request,String snapshotId,Integer page, Integer rows) {
		Map<String,Object> retmap=new HashMap<String,Object>();
		List<Map<String,Object>> dataList=new ArrayList<Map<String,Object>>();
		// The request, page and rows parameters are not read; the full list is returned and
		// "total" equals its size.
		BpmProcessSnapshot snapshot = bpmProcessSnapshotService.getSnapshotById(snapshotId);
		if(StringUtils.isNotBlank(snapshot.getSnapshotId())){
			List<BpmProcessUserDiagram> diagramList = processDiagramService.getAllDiagramLangVersion(
					snapshot.getBpdId(),snapshot.getProcessAppId(),snapshot.getSnapshotBpdId(), false);
			// A new SimpleDateFormat is created per request and used only locally, so no formatter
			// instance is shared between threads.
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for(BpmProcessUserDiagram diagram:diagramList){
				Map<String,Object> datamap=new HashMap<String,Object>();
				datamap.put("snapshotId", snapshotId);
				datamap.put("diagramSnapshotUid", diagram.getSnapshotUid());
				datamap.put("diagramId", diagram.getDiagramId());				
				// A blank language resource version is reported as "", so each row has a non-null
				// langResName.
				String langRes=StringUtils.isBlank(diagram.getLangResVer())?"":diagram.getLangResVer();
				datamap.put("langResName", langRes);
				datamap.put("createTime", sdf.format(diagram.getCreateTime()));
				datamap.put("updateTime", sdf.format(diagram.getUpdateTime()));
				dataList.add(datamap);
			}
		}
		retmap.put("total", dataList.size());
		retmap.put("rows", dataList);
		return retmap;
	}
	@RequestMapping("/createLangVer")
	@ResponseBody
	public Map<String,Object> createLangResVer(String langResName,String optrId) {
		Map<String,Object> retmap=new HashMap<String,Object>();
		if(StringUtils.isNotBlank(langResName)){
			// messages_zh_CN, compared without regard to case, is rejected before any lookup, so a
			// version under that name is never created here.
			if("messages_zh_CN".equalsIgnoreCase(langResName)){
				retmap.put("success", false);
				retmap.put("msg", new StringBuilder("无法创建默认语言版本（").append(langResName).append("）的快照流程图！").toString());
				return retmap;
			}
			// Here optrId is a snapshot id. If the loaded snapshot has a blank id, no branch sets
			// a result and the map comes back empty.
			BpmProcessSnapshot snapshot = bpmProcessSnapshotService.getSnapshotById(optrId);
			if(StringUtils.isNotBlank(snapshot.getSnapshotId())){
				Optional<BpmProcessUserDiagram> optDiagram = processDiagramService.getDiagram(
						snapshot.getBpdId(), snapshot.getProcessAppId(), snapshot.getSnapshotBpdId(), langResName);
				if(optDiagram.isPresent()){
					retmap.put("success", false);
					retmap.put("msg", new StringBuilder("该语言版本（")
							.append(langResName).append("）的快照流程图已存在！").toString());
				}else{
					StringBuffer sbufError=new StringBuffer();
					// The service reports problems by appending to sbufError instead of throwing.
					// Only a blank buffer counts as success, and then the new diagram id is
					// returned under "msg".
					String diagramId=processDiagramService.createDiagramNewLangVer(langResName, snapshot.getSnapshotId(), sbufError);
					String errmsg=sbufError.toString();
					if(StringUtils.isBlank(errmsg)){
						retmap.put("success", true);
						retmap.put("msg", diagramId);
					}else{
						retmap.put("success", false);
						retmap.put("msg", new StringBuilder("快照流程图新语言版本创建失败！").append(errmsg).toString());
					}
				}				
			}
		}else{
			retmap.put("success", false);
			retmap.put("msg", "语言资源名称为空，无法创建快照流程图的语言版本！");
		}
		return retmap;
	}
	
	@RequestMapping("/deleteLangVer")
	@ResponseBody
	public Map<String, Object> deleteLangVer(@RequestParam(required = true, value = "diagramIds[]") String[] diagramIds) {
		Map<String, Object> resultMap=new HashMap<String, Object>();
		try {
			if (diagramIds.length > 0) { 
				List<String> idlist = new ArrayList<String>();
				for (String id : diagramIds) {
					idlist.add(id);
				} 
				// Same flow as deleteDiagram, but ids go to the language-version delete; an empty
				// array again yields an empty map.
				int delcount = processDiagramService.deleteDiagramLangVer(idlist); 
				resultMap.put("success", true);
				resultMap.put("msg", "删除流程设计图成功！");
				resultMap.put("delcount", delcount);
				return resultMap;
			} 
		} catch (Exception ex) {
			LOG.error("删除流程设计图失败！", ex);
			resultMap.put("success", false);
			resultMap.put("msg", "删除流程设计图失败！");
		}
		return resultMap;
	} 
	
	@RequestMapping("/modifyLangResVer")
	@ResponseBody
	public Map<String,Object> modifyLangResVer(String optrId,String langResName) {
		Map<String,Object> resultMap=new HashMap<String,Object>();
		// Here optrId is a diagram id, not a snapshot id. The existence check through load decides
		// the reply, and the rename itself returns nothing this method checks.
		BpmProcessUserDiagram diagram = processDiagramService.load(optrId);
		if(diagram!=null){
			processDiagramService.updateDiagramLangResVer(optrId, langResName);
			resultMap.put("success", true);
			resultMap.put("msg", "语言版本名称更新成功！");
		}else{
			resultMap.put("success", false);
			resultMap.put("msg", "没有找到快照流程图，无法更新语言版本名称！");
		}
		return resultMap;
	}
}
