/*
 * Keeps records of servers whose form configuration can be refreshed, and asks each of them to
 * reinitialize its forms. createOrUpdate inserts a record under a generated key when none is given
 * and otherwise copies the incoming values onto the stored record. shows returns one page plus the
 * total count, and delete removes records by key. initAllForm builds a URL from each stored host,
 * port and context and sends an HTTP GET to it, handling failures per server so that the loop goes
 * on.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DetFormRefreshServer;

import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class DetFormRefreshServerService extends BaseDataService{
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LoggerFactory
			.getLogger(DetFormRefreshServerService.class);

	/** 
	 * 添加更新刷新地址
	* @param detFormRefresh
	* @throws Exception
	*/
	public void createOrUpdate(DetFormRefreshServer detFormRefresh) throws Exception {
		String refreshId=detFormRefresh.getRefreshId();
		Timestamp ts=new Timestamp(System.currentTimeMillis());
		// Both timestamps are set before branching, but the update copy below skips createTime, so
		// an update keeps the stored creation time and only refreshes updateTime.
		detFormRefresh.setCreateTime(ts);
		detFormRefresh.setUpdateTime(ts);
		if(StringUtils.isBlank(refreshId))
		{
			// A new key is the fixed prefix "refreshId:" followed by a random UUID.
			detFormRefresh.setRefreshId("refreshId:"+UUID.randomUUID().toString());
			gdao.save(detFormRefresh);
		}
		else
		{
			DetFormRefreshServer tmp=gdao.findById(DetFormRefreshServer.class, refreshId);
			// A key with no stored record is ignored, and nothing is saved.
			if(tmp!=null)
			{
				// Every other property is copied, nulls included, so fields the caller left empty
				// overwrite stored values.
				BeanUtils.copyProperties(detFormRefresh, tmp, new String[]{"createTime","creator"});
				gdao.update(tmp);
			}
		}
		
		
	}

	/** 
	 * 页面显示处理
	* @param page
	* @param rows
	* @return
	*/
	public Map<String, Object> shows(int page, int rows) {
		List<DetFormRefreshServer> detFormRefreshs=new ArrayList<>();
		// The total counts all records, whatever page is requested, so the caller can compute the
		// page count.
		long totalCount=gdao.countAll(DetFormRefreshServer.class);
		detFormRefreshs=gdao.findByPage(DetFormRefreshServer.class, page, rows);
		Map<String, Object> results=new HashMap<>();
		results.put("rows", detFormRefreshs);
		results.put("total", totalCount);
		return results;
	}

	/** 
	 * 批量删除刷新服务器表单地址
	* @param refreshIds
	*/
	public void delete(List<String> refreshIds) {
		for(String refreshId:refreshIds)
		{
			// Keys with no stored record are skipped without error.
			DetFormRefreshServer tmp=gdao.findById(DetFormRefreshServer.class, refreshId);
			if(tmp!=null)
			{
				gdao.delete(tmp);
			}
		}
	}

	/** 
	 * 服务初始化对表单配置文件的初始化
	*/
	public List<DetFormRefreshServer> initAllForm(){
		String initUrl="console/form/refresh/initialized.action";//刷新所有表单请求地址
		List<DetFormRefreshServer> detFormRefreshs=gdao.findAll(DetFormRefreshServer.class);
		for(DetFormRefreshServer detFormRefresh:detFormRefreshs)
		{
			// The try sits inside the loop, so an exception for one server is logged and the
			// remaining servers are still contacted.
			try {
			String host=detFormRefresh.getHost();
			String context=detFormRefresh.getContext();
			String port=detFormRefresh.getPort();
			if(!host.startsWith("http://"))
			{
				host="http://"+host;
			}
			if(host.endsWith("/"))
			{
				host=host.substring(0, host.length()-1);
			}
			host=host+":"+port+"/";
			boolean tmp;
			// A blank context or a context of "/" adds no path segment, so the action is requested
			// at the server root.
			if(StringUtils.isNotBlank(context))
			{
				tmp="/".equalsIgnoreCase(context);
				if(!tmp)
				{
					if(context.endsWith("/"))
					{
						host=host+context;
					}else{
						host=host+context+"/";
					}
				}
			}
			host=host+initUrl;
			LOG.info(host);
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(host);
			httpget.setURI(new URI(httpget.getURI().toString()));
			HttpResponse httpResponse = httpClient.execute(httpget);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// A status other than 200 is only logged; it does not stop the loop or change the
			// return value.
			if(statusCode!=200)
			{
				LOG.error("初始化表单请求服务器异常"+host);
				LOG.error("初始化表单请求服务器异常"+httpResponse.getStatusLine());
			}
		} catch (Exception e) {
			LOG.error("统一刷新表单信息异常",e);
		}
		}
		// Returns every stored record, whether or not its refresh succeeded.
		return detFormRefreshs;
	}

	/** 
	 * 查询所有的服务器刷新信息
	* @return
	*/
	public List<DetFormRefreshServer> listAll() {
		List<DetFormRefreshServer> servers=gdao.findAll(DetFormRefreshServer.class);
		return servers;
	}

}
