/*
 * Counts, lists, creates, updates, deletes and looks up the columns of a data view. Most
 * persistence goes through the inherited gdao; listing by view ID goes through DetViewColumnDao.
 * Create and update both normalize the sort flag and the order number before saving. Delete loads
 * every ID first, then removes the found columns in one call and reports their names to the
 * caller.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.dao.DetViewColumnDao;
import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DetDataView;
import com.taldelor.smartforms.entity.DetViewColumn;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DetViewColumnService extends BaseDataService {
	private static final Logger LOG = LoggerFactory.getLogger(DetScriptLibService.class);

	@Autowired
	private DetViewColumnDao detViewColumnDao;

	/**
	 * 获取全部视图列数量
	 * @return
	 */
	public long countAll() {
		long count = this.gdao.countAll(DetViewColumn.class);
		return count;
	}
	
	/**
	 * 根据数据视图定义获取视图列数量
	 * @param detView
	 * @return
	 */
	public long countAll(DetDataView detView) {
		
		long ttlCount = 0;
		
		// A null view returns 0 without running a query.
		if (detView != null) {
			String hql = "select count(*) from DetViewColumn where detDataView=:detview";
			Session session = this.gdao.getSession();
			Query q = session.createQuery(hql);
			q.setEntity("detview", detView);
			// HQL count(*) yields a Long, which this cast relies on.
			ttlCount = (Long)(q.uniqueResult());
		}
		
		return ttlCount;
		
	}
	
	public List<DetViewColumn> listAll(DetDataView detView) {
		
		List<DetViewColumn> columns = new ArrayList<DetViewColumn>();
		
		if (detView != null) {
			
			columns = detViewColumnDao.getAllColumnByView(detView.getViewId());
			
			if (!columns.isEmpty()) {

				for (DetViewColumn col : columns) {
					
					// Swaps each column's view application for a new DatApplication filled by a
					// property copy, so callers get an object other than the loaded one.
					DatApplication datapp = new DatApplication();
					
					BeanUtils.copyProperties(col.getDetDataView().getDatApplication(), datapp);

					col.getDetDataView().setDatApplication(datapp);
				}
				
				return columns;
			}

			// An empty result only logs a warning, and the empty list is still returned.
			LOG.warn("视图中没有数据列！视图ID："+detView.getViewId());
		}
		
		return columns;
	}

	/**
	 * 增加
	 * @param column
	 * @return
	 */
	public String create(DetViewColumn column) {
		// The returned ID is the "columnid:" prefix plus a random UUID.
		String columnId = "columnid:"+UUID.randomUUID().toString();
		// Create and update times share one timestamp, so they start out equal.
		Timestamp ts = new Timestamp(new Date().getTime());
		
		column.setCreateTime(ts);
		column.setUpdateTime(ts);
		column.setColumnId(columnId);

        String isSort = column.getIsSort();

        // A blank or null sort flag becomes "false", and a null order becomes 0.
        isSort = StringUtils.isBlank(isSort) ? "false" : isSort;

        column.setIsSort(isSort);

        Integer orderNum = column.getColumnOrder();

        orderNum = orderNum == null ? 0 : orderNum;

        column.setColumnOrder(orderNum);

        gdao.save(column);

		return columnId;

	}
	
	/**
	 * 更新
	 * @param column
	 */
	public void update(DetViewColumn column) {
		
        String isSort = column.getIsSort();

        isSort = StringUtils.isBlank(isSort) ? "false" : isSort;

        column.setIsSort(isSort);

        Integer orderNum = column.getColumnOrder();

        orderNum = orderNum == null ? 0 : orderNum;

        column.setColumnOrder(orderNum);

        DetViewColumn dbcolumn = gdao.findById(DetViewColumn.class, column.getColumnId());
		
		if (dbcolumn != null) {
			// Copies every property except the view, createTime and creator, so those keep their
			// stored values. The update time is then refreshed.
			BeanUtils.copyProperties(column, dbcolumn, new String[] { "detDataView", "createTime", "creator" });

			Timestamp ts = new Timestamp(new Date().getTime());

			dbcolumn.setUpdateTime(ts);
						
			gdao.update(dbcolumn);
		}
		else {
			LOG.warn("找不到视图列，视图列ID："+column.getColumnId());
		}

	}

	public void delete(String[] ids, StringBuilder retmsg) {

		List<DetViewColumn> columnList = new ArrayList<DetViewColumn>();

		String delmsg = "";

		// IDs that are not found are skipped. The separator depends on the index, not on found
		// entries: for ids [a, b] with only a found, the message is "name(a)，".
		for (int i = 0; i < ids.length; i++) {
			DetViewColumn column = gdao.findById(DetViewColumn.class, ids[i]);

			if (column != null) {
				columnList.add(column);

				delmsg += column.getColumnName() + "(" + column.getColumnId() + ")";

				if (i < ids.length - 1) {
					delmsg += "，";
				}
			}
		}

		// The builder is appended even when nothing matched, in which case an empty string is
		// added.
		retmsg.append(delmsg);

		if (!columnList.isEmpty()) {
			gdao.delete(columnList);
			
			LOG.info("删除视图列，已删除：" + delmsg);
		}
	}
	
	public DetViewColumn loadByName(String columnName, DetDataView detDataView) {
		
		// Uses positional parameters. The first match is returned, or null if there is none.
		String hql = "from DetViewColumn where columnName=? and detDataView=?";
		
		List<DetViewColumn> exist = this.gdao.queryHQL(hql, new Object[] {columnName, detDataView});
		
		if (exist.isEmpty()) {
			return null;
		} else {
			return exist.get(0);
		}
	}
}
