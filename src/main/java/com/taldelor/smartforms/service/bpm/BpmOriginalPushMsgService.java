/*
 * Loads, updates and lists stored BPM push messages. update merges an incoming copy onto the row
 * found by load. listByUnprocess selects the rows whose processStatus is still null, so setting
 * any status through update removes a message from that list.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.bpm.BpmOriginalPushMsg;
import com.taldelor.smartforms.service.BaseDataService;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class BpmOriginalPushMsgService extends BaseDataService {

    private static final Logger LOG = LoggerFactory.getLogger(BpmOriginalPushMsgService.class);

    public BpmOriginalPushMsg load(String msgId) {
        BpmOriginalPushMsg pushMsg = gdao.findById(BpmOriginalPushMsg.class, msgId);
        if(pushMsg == null) {
            LOG.warn(new StringBuilder("找不到BPM推送消息！msgId=").append(msgId).toString());
        }
        return pushMsg;
    }

    /**
     * Returns false without writing when no row has the message id. Otherwise every property
     * except createTime is copied from pushMsg, nulls included, and then updateTime is set to now.
     */
    public boolean update(BpmOriginalPushMsg pushMsg) {
        boolean result = false;
        BpmOriginalPushMsg dbPushMsg = load(pushMsg.getMsgId());
        if(dbPushMsg != null) {
            BeanUtils.copyProperties(pushMsg, dbPushMsg, new String[] { "createTime" });
            dbPushMsg.setUpdateTime(new Timestamp(new Date().getTime()));
            gdao.update(dbPushMsg);
            // The flush writes the change at once, and clear detaches every entity in the session,
            // so later loads read fresh rows from the database.
            gdao.getSession().flush();
            gdao.getSession().clear();
            result = true;
        }
        return result;
    }

    /**
     * 查找未处理的推送消息
     */
    public List<BpmOriginalPushMsg> listByUnprocess() {
        String hql = "from BpmOriginalPushMsg where (processStatus is null)";
        return gdao.queryHQL(hql);
    }
}
