/*
 * Serves the console pages that attach business control blocks to a process activity. index
 * renders the panel view with the activity and its form, and listAll and allBizPanel return
 * rows/total maps for a grid. Three update endpoints set a bizMode for one block, for a list of
 * blocks under one activity, or for block and activity lists paired by position. Every update
 * endpoint catches exceptions and reports state/msg instead of throwing.
 */
package com.taldelor.smartforms.controller.bpm;

import com.taldelor.smartforms.entity.DetFormDefine;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.service.bpm.BpmActivityBizPanelService;
import com.taldelor.smartforms.service.bpm.BpmActivityMetaService;
import com.taldelor.smartforms.service.bpm.BpmProcessSnapshotService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * 环节元数据Controller
 * 
 */
@Controller
@RequestMapping(value="/console/bpm/activityBizPanel")
public class BpmActivityBizPanelController {
	private static final Logger LOG = LoggerFactory.getLogger(BpmActivityBizPanelController.class);
    @Autowired
    private BpmActivityMetaService bpmActivityMetaService;
    @Autowired
    private BpmProcessSnapshotService bpmProcessSnapshotService;
    @Autowired
    private BpmActivityBizPanelService bpmActivityBizPanelService;

    /**
     * Resolves the form through a chain: activity id, then BpmActivityMeta, then its snapshotUid,
     * then the snapshot's DetFormDefine. activityName and formId are added only when each lookup
     * returns an object, so the view must cope with them missing. activityId is echoed back even
     * when it is blank.
     */
    @RequestMapping(value="/index")
	public ModelAndView index(String activityId) {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("/console/bpm/activitymeta/bizPanel");
		modelAndView.addObject("activityId", activityId);
		if (StringUtils.isNotBlank(activityId)) {
			BpmActivityMeta bpmActivityMeta = bpmActivityMetaService.load(activityId);
			if (bpmActivityMeta != null) {
				String snapshotUid = bpmActivityMeta.getSnapshotUid();
				modelAndView.addObject("activityName", bpmActivityMeta.getActivityName());
				DetFormDefine detFormDefine = bpmProcessSnapshotService.getDetFormDefine(snapshotUid);
				if (detFormDefine != null) {
					modelAndView.addObject("formId", detFormDefine.getFormId());
				}
			}
		}
		return modelAndView;
	}

    /**
     * total is just the size of the list the service returns, so no paging happens here. Unlike
     * allBizPanel, an exception from the service propagates to the caller.
     */
    @RequestMapping(value="/listAll")
    @ResponseBody
    public Map<String, Object> listAll(String formId, String activityId, String name) {
        Map<String, Object> retDataMap = new HashMap<String, Object>();
        List<Map<String, String>> fields = bpmActivityBizPanelService.getAllFields(formId, activityId, name);
        retDataMap.put("rows", fields);
        retDataMap.put("total", fields.size());
        return retDataMap;
    }
    @RequestMapping(value="/allBizPanel")
	@ResponseBody
	public Map<String, Object> allBizPanel(String bizpanelId, String name, String snapshotName) {
		Map<String, Object> retDataMap = new HashMap<String, Object>();
		// A service failure is only logged, so the caller gets an empty map with neither rows nor
		// total, and no error flag.
		try {
			List<Map<String,String>> fields = bpmActivityBizPanelService.getAllBizPanel(bizpanelId,name,snapshotName);
			retDataMap.put("rows", fields);
			retDataMap.put("total", fields.size());
		} catch (Exception e) {
			LOG.error("查看表单业务控制块详情异常", e);
		}
		return retDataMap;
	}
	@RequestMapping(value="/update")
	@ResponseBody
	public Map<String, Object> update(String bizpanelId, String activityId, String bizMode) {
		Map<String, Object> result = new HashMap<String, Object>();
		// Clients must read state, not the HTTP status: it is true on success, or false with the
		// exception message.
		try {
			bpmActivityBizPanelService.update(bizpanelId, activityId, bizMode);
			result.put("state", true);
		} catch (Exception e) {
			LOG.error("业务控制块状态更新异常", e);
			result.put("state", false);
			result.put("msg", e.getMessage());
		}
		return result;
	}
	@RequestMapping(value="/updates")
	@ResponseBody
	public Map<String, Object> update(@RequestParam("bizpanelIds[]") List<String> bizpanelIds, String activityId, String bizMode) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// Updates run one at a time, and the loop stops at the first exception. Blocks earlier
			// in the list have already gone to the service, later ones are never attempted, and
			// the response only says state false.
			for (String bizpanelId : bizpanelIds) {
				bpmActivityBizPanelService.update(bizpanelId, activityId, bizMode);
			}
			result.put("state", true);
		} catch (Exception e) {
			LOG.error("业务控制块状态更新异常", e);
			result.put("state", false);
			result.put("msg", e.getMessage());
		}
		return result;
	}
	@RequestMapping(value="/updatesByActivityId")
	@ResponseBody
	public Map<String, Object> updatesByActivityId(@RequestParam("bizpanelIds[]") List<String> bizpanelIds,
			@RequestParam("activityIds[]") List<String> activityIds, String bizMode) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// Blocks and activities are paired by index, so both lists must be the same length.
			// For example, 3 block ids with 2 activity ids fail here before any update, giving
			// state false and this message.
			if (activityIds.size() != bizpanelIds.size())
				throw new Exception("批量更新环节数链接与区块数量不相等");
			for (int i = 0; i < bizpanelIds.size(); i++) {
				bpmActivityBizPanelService.update(bizpanelIds.get(i), activityIds.get(i), bizMode);
			}
			result.put("state", true);
		} catch (Exception e) {
			LOG.error("业务控制块状态更新异常", e);
			result.put("state", false);
			result.put("msg", e.getMessage());
		}
		return result;
	}
}
