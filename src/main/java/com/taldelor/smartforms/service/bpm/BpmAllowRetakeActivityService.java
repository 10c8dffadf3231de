/*
 * Records which activities may be retaken from a given activity, as BpmAllowRetakeActivity rows.
 * listAllByActivityId loads the rows and attaches source and target metadata. save(String, List)
 * replaces the whole set for an activity, and save(String, String[]) first turns "name(id)" labels
 * into ids and then delegates to the list version.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmAllowRetakeActivity;
import com.taldelor.smartforms.service.BaseDataService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 *  对应实体类,表BpmAllowRetakeActivity的业务逻辑操作
 */
@Service
public class BpmAllowRetakeActivityService extends BaseDataService{

    @Autowired
    private BpmActivityMetaService bpmActivityMetaService;

    public List<BpmAllowRetakeActivity> listAllByActivityId(String activityId) {
        List<BpmAllowRetakeActivity> actys = new ArrayList<>();
        // A blank activityId returns an empty list without querying.
        if (StringUtils.isNotBlank(activityId)) {
            String hql = "from BpmAllowRetakeActivity where activityId=?";
            actys = gdao.queryHQL(hql, activityId);
        }

        BpmActivityMeta actyMeta = null;
        if (StringUtils.isNotBlank(activityId)) {
            actyMeta = bpmActivityMetaService.load(activityId);
        }

        for (BpmAllowRetakeActivity acty : actys) {
            if (actyMeta != null) {
                acty.setActivityMeta(actyMeta);
            }
            if (StringUtils.isNotBlank(acty.getRetakeActivityId())) {
                BpmActivityMeta retakeMeta = bpmActivityMetaService.load(acty.getRetakeActivityId());
                if (retakeMeta != null) {
                    acty.setRetakeActivityMeta(retakeMeta);
                }
            }
        }

        return actys;
    }

    public void save(String activityId, List<String> retakeActyIds) {

        String hql = "from BpmAllowRetakeActivity where activityId=?";

        // The delete happens before the inputs are checked, so an empty or null retakeActyIds
        // still clears the activity's existing retake targets. A null activityId is queried as "".
        List<BpmAllowRetakeActivity> actys = gdao.queryHQL(hql, activityId == null ? "" : activityId);

        if (!actys.isEmpty()) {
            gdao.delete(actys);
        }

        if (StringUtils.isNotBlank(activityId) && !CollectionUtils.isEmpty(retakeActyIds)) {

            List<BpmAllowRetakeActivity> allowRetakeActys = new ArrayList<>();
            for (String actyId : retakeActyIds) {
                if (StringUtils.isNotBlank(actyId)) {
                    BpmAllowRetakeActivity retakeActy = new BpmAllowRetakeActivity();
                    retakeActy.setListId(new StringBuilder("bpm_retakeacty:").append(UUID.randomUUID()).toString());   
                    retakeActy.setActivityId(activityId);
                    retakeActy.setRetakeActivityId(actyId);
                    allowRetakeActys.add(retakeActy);
                }
            }

            // All new rows, each with a "bpm_retakeacty:"+UUID id, are saved in a single call with
            // the whole list.
            gdao.save(allowRetakeActys);

        }else{
            return;
        }
    }


    public void save(String activityId, String[] retakeActyIds) {

        List<String> retakeActyIdList = new ArrayList<>();
        // 每项形如 "名称(id)"，取最后一对括号内的 id
        for (int i = 0; i < retakeActyIds.length; i++){

            String tmpraid = retakeActyIds[i];
            if (StringUtils.isNotBlank(tmpraid)){
                
                tmpraid = tmpraid.trim();

                int pos1 = tmpraid.lastIndexOf("(");
                int pos2 = tmpraid.lastIndexOf(")");

                // Takes the text between the last "(" and the last ")"; e.g. "Approve(act_7)"
                // gives "act_7", and "A(x)(y)" gives "y". Labels that are blank, or whose
                // bracketed part is blank, are dropped.
                tmpraid = tmpraid.substring(pos1 + 1, pos2);
                
                if (StringUtils.isNotBlank(tmpraid)){

                    retakeActyIdList.add(tmpraid);

                }

            }
        }
        // Hands the parsed ids to the list overload, which replaces the activity's whole retake
        // set.
        this.save(activityId, retakeActyIdList);

    }
	
}
