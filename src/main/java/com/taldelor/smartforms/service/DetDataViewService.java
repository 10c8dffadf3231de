/*
 * Manages data views of an application library: counting, listing, loading, creating, updating and
 * deleting them, running their SQL queries, and exporting or importing them as JSON. Query methods
 * build native SQL against a database view named "SMF_APPVIEW_" plus the application name,
 * selecting each column's data binding and applying the view's stored filter. Export collects
 * views and their columns, detaches them from the Hibernate session and writes one JSON file.
 * Import reads JSON from the entries of a zip upload and hands each view to saveOrUpdate, which
 * matches views by name and columns by column name.
 */
package com.taldelor.smartforms.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.taldelor.smartforms.dao.DetDataViewDao;
import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DetDataView;
import com.taldelor.smartforms.entity.DetViewColumn;
import com.taldelor.smartforms.utils.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class DetDataViewService extends BaseDataService {

    private static final Logger LOG = LoggerFactory.getLogger(DetDataViewService.class);

    @Autowired
    private DetDataViewDao detDataViewDao;

    @Autowired
    private DetViewColumnService detViewColumnService;

    public long countAll() {
        long count = gdao.countAll(DetDataView.class);
        return count;
    }

    /**
     * The DatApplication built here carries only the id, which is all the DAO count is given to
     * filter by.
     */
    public long countAll(String appId) {
        DatApplication datApp = new DatApplication();
        datApp.setAppId(appId);
        long count = detDataViewDao.countAll(datApp);
        return count;
    }

    public List<DetDataView> listAll(String datAppId) {
        List<DetDataView> views = detDataViewDao.listView(datAppId);
        if (views.isEmpty()) {
            LOG.warn(new StringBuilder("在应用库中没有视图，应用库ID：").append(datAppId).toString());
        }
        return views;
    }

    public List<DetDataView> listAll(String datAppId, int page, int size) {
        List<DetDataView> views = detDataViewDao.listView(datAppId,page,size);
        if (views.isEmpty()) {
            LOG.warn(new StringBuilder("在应用库中没有视图，应用库ID：").append(datAppId).toString());
        }
        return views;
    }

    /**
     * Always returns a non-null object: when the id is unknown, an empty DetDataView with no
     * fields set is returned and a warning is logged.
     */
    public DetDataView load(String viewId) {
        DetDataView retview = new DetDataView();
        DetDataView view = gdao.load(DetDataView.class, viewId);
        if(view!=null){
            // Copies the managed view into a separate object so callers can change the result
            // without touching the session copy.
            BeanUtils.copyProperties(view,retview);
            // A LinkedHashSet keeps the columns in the order the loaded set iterates them.
            Set<DetViewColumn> tmpset = new LinkedHashSet<>();
            Set<DetViewColumn> forset = view.getDetViewColumns();
            for(DetViewColumn dvc : forset){
                DetViewColumn newcol = new DetViewColumn();
                // The back-reference to the view is left out of each column copy, so the copies do
                // not point at the managed entity.
                BeanUtils.copyProperties(dvc,newcol,new String[]{"detDataView"});
                tmpset.add(newcol);
            }
            retview.setDetViewColumns(tmpset);
            // The managed view is evicted once its data has been copied, so the session stops
            // tracking it.
            gdao.getSession().evict(view);
            return retview;
        }else{
            LOG.warn(new StringBuilder("找不到视图对象！视图ID：").append(viewId).toString());
            return retview;
        }
    }

    /**
     * Names must be unique within an application; a view with the same name in the same
     * application aborts creation with an exception.
     */
    public String create(DetDataView detView) throws Exception {
        DetDataView dbview = loadByName(detView.getDatApplication().getAppId(),detView.getViewName());
        if(dbview != null){
            throw new Exception("视图对象已存在，无法创建！");
        }
        String uid = detDataViewDao.create(detView);

        return uid;
    }

    public DetDataView loadByName(String appId, String viewName) {
        DetDataView detview = detDataViewDao.getViewByName(appId,viewName);
        if(detview==null){
            LOG.warn(new StringBuilder("找不到表单对象，应用库ID：").append(appId).append("，视图名称：").append(viewName).toString());
        }

        return detview;
    }

    public void update(DetDataView detView) throws Exception {
        String uid = detView.getViewId();
        DetDataView tmpView = loadByName(detView.getDatApplication().getAppId(),detView.getViewName());
        // A name match is only a conflict when it belongs to another view; ids are compared
        // ignoring case, so renaming a view to its own name passes.
        if(tmpView!=null && !tmpView.getViewId().equalsIgnoreCase(uid)){
            throw new Exception("视图对象已存在，无法创建！");
        }
        DetDataView dbView = gdao.findById(DetDataView.class, uid);
        if (dbView != null) {
            // The owning application, creation fields and column set are kept from the database
            // row, so update never moves a view or rewrites its columns.
            BeanUtils.copyProperties(detView, dbView, new String[]{"datApplication", "createTime", "creator", "detViewColumns"});
            Timestamp ts1 = new Timestamp(new Date().getTime());
            dbView.setUpdateTime(ts1);
            gdao.update(dbView);
        } else {
            LOG.warn("找不到视图对象，无法更新！");
        }
    }

    /**
     * Ids that match no view are skipped without error, and retmsg receives the list of removed
     * views as "name(id)" entries separated by full-width commas, or nothing if none matched.
     */
    public void delete(String[] ids, StringBuilder retmsg) {
        List<DetDataView> viewList = new ArrayList<>();
        String delmsg = "";
        for (int i = 0; i < ids.length; i++) {
            DetDataView view = gdao.findById(DetDataView.class, ids[i]);
            if (view != null) {
                viewList.add(view);
                delmsg += view.getViewName() + "(" + view.getViewId() + ")";
                if (i < (ids.length - 1)) {
                    delmsg += "，";
                }
            }
        }
        retmsg.append(delmsg);
        if (!viewList.isEmpty()) {
            // All found views are removed in one DAO call after the loop, not one by one.
            gdao.delete(viewList);
            LOG.info(new StringBuilder("删除视图，已删除：").append(delmsg).toString());
        }
    }

    /**
     * Returns every row of the view as column-name-to-value maps, with no paging or ordering.
     */
    public List<Map<String, Object>> queryDatDocument(String viewId) {
        List<Map<String, Object>> resultList = new ArrayList<>();
        DetDataView detView = gdao.findById(DetDataView.class, viewId);
        String sqlViewName = "SMF_APPVIEW_" + detView.getDatApplication().getAppName();
        Session session = this.gdao.getSession();
        String sql = "";
        String queryFields = "";
        Set<DetViewColumn> columns = detView.getDetViewColumns();
        if (!columns.isEmpty()) {
            int colsize = columns.size();
            int incnum = 0;
            Iterator<DetViewColumn> itor = columns.iterator();
            while (itor.hasNext()) {
                DetViewColumn col = itor.next();
                // Each column contributes its data binding as a select expression; for bindings A
                // and B the list becomes "A,B".
                queryFields += col.getDataBinding();
                if (incnum < colsize - 1) {
                    queryFields += ",";
                }
                incnum += 1;
            }
        }
        // A view with no columns, or with only blank bindings, falls back to selecting all
        // columns.
        if (StringUtils.isBlank(queryFields)) {
            sql = new StringBuilder("select * from ").append(sqlViewName).toString();
        } else {
            sql = new StringBuilder("select ").append(queryFields).append(" from ").append(sqlViewName).toString();
        }
        String queryFilter = detView.getQueryFilter();
        if (!StringUtils.isBlank(queryFilter)) {
            sql += " where (" + queryFilter + ")";
        }
        SQLQuery squery = session.createSQLQuery(sql);
        squery.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        resultList = squery.list();

        return resultList;
    }

    public List<Map<String, Object>> queryDatDocument(String viewId, int page, int rows, AtomicLong ttlCount) {
        // Delegates with a default sort of UPDATE_TIME descending; ttlCount is reset here and
        // again by the callee.
        ttlCount.set(0);
        List<Map<String, Object>> resultList = queryDatDocument(viewId,page,rows,ttlCount,"UPDATE_TIME","desc");

        return resultList;
    }

    public List<Map<String, Object>> queryDatDocument(String viewId, int page, int rows, AtomicLong ttlCount,String sortName,String sortOrder) {
        ttlCount.set(0);
        List<Map<String, Object>> resultList = new ArrayList<>();

        // Page numbers are made positive and are 1-based: page 3 with rows 20 gives start 40,
        // while page 0 or 1 gives start 0 and page -2 is treated as page 2.
        page = Math.abs(page);
        int start = 0;
        if (page > 1) {
            start = (page - 1) * rows;
        }
        // Uses load, so the view and its columns are detached copies rather than session entities.
        DetDataView detView = load(viewId);
        String sqlViewName = "SMF_APPVIEW_" + detView.getDatApplication().getAppName();


        Session session = this.gdao.getSession();
        // The total count uses the same filter as the data query but ignores paging, so ttlCount
        // holds the full number of matching rows for the pager.
        String sqlCount = new StringBuilder("select count(*) from ").append(sqlViewName).toString();
        String queryFilter = detView.getQueryFilter();
        if (!StringUtils.isBlank(queryFilter)) {
            sqlCount += " where (" + queryFilter + ")";
        }
        SQLQuery sqCount = session.createSQLQuery(sqlCount);
        long count = ((Number) sqCount.uniqueResult()).longValue();
        ttlCount.set(count);

        String sqlDoc = "";
        String queryFields = "";
        Set<DetViewColumn> dbcolumns = detView.getDetViewColumns();
        List<DetViewColumn> columnList = new ArrayList<>();
        for(DetViewColumn col : dbcolumns){
            DetViewColumn tmpcol = new DetViewColumn();
            BeanUtils.copyProperties(col,tmpcol,new String[]{"detDataView"});
            columnList.add(tmpcol);
        }
        if (!columnList.isEmpty()) {
            int colsize = columnList.size();
            int incnum = 0;
            for(DetViewColumn tmpcol:columnList){
                queryFields += tmpcol.getDataBinding();
                if (incnum < colsize - 1) {
                    queryFields += ",";
                }
                incnum += 1;
            }
        }
        //确保当queryFields不为空时，查询字段中包含默认字段
        if(!StringUtils.isBlank(queryFields)){
            queryFields += ",";
            for(int i=0;i<DetDataView.DEFAULT_FIELDS.length;i++){
                String defield = DetDataView.DEFAULT_FIELDS[i];
                if(!queryFields.toUpperCase().contains(defield)){
                    queryFields += defield;
                    // A comma is written after each added field except the last default field; if
                    // that last one was already present, the comma left after the previous
                    // addition is removed below.
                    if(i<(DetDataView.DEFAULT_FIELDS.length-1)){
                        queryFields += ",";
                    }
                }
            }
            //去掉末尾多余的逗号
            if(queryFields.endsWith(",")){
                queryFields = queryFields.substring(0, queryFields.length() - 1);
            }
            sqlDoc = new StringBuilder("select ").append(queryFields).append(" from ").append(sqlViewName).toString();
        } else {
            sqlDoc = new StringBuilder("select * from ").append(sqlViewName).toString();
        }
        if (!StringUtils.isBlank(queryFilter)) {
            sqlDoc += " where (" + queryFilter + ")";
        }
        //排序字段和排序方向直接拼入SQL，只接受合法的列名和asc/desc
        if(!StringUtils.isBlank(sortName) && !StringUtils.isBlank(sortOrder)
                && sortName.matches("[\\w.]+")
                && ("asc".equalsIgnoreCase(sortOrder) || "desc".equalsIgnoreCase(sortOrder))){
            sqlDoc += " order by " + sortName + " " + sortOrder;
        }
        LOG.info(new StringBuilder("SELECT VIEW DOC::").append(sqlDoc).toString());
        SQLQuery sqDoc = session.createSQLQuery(sqlDoc);
        // Paging is applied through Hibernate's first-result and max-results settings rather than
        // in the SQL text.
        sqDoc.setFirstResult(start);
        sqDoc.setMaxResults(rows);
        // Each row becomes a map keyed by column alias, so callers read values by the names the
        // view returns.
        sqDoc.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        resultList = sqDoc.list();

        return resultList;
    }

    /**
     * 将视图列表以JSON写入指定目录下的文件
     * @param path
     * @param detDataViews
     * @throws Exception
     */
    public void writeViewToFile(String path, List<DetDataView> detDataViews) throws Exception {
        // Writes nothing when the list is empty; otherwise all views go into a single file named
        // by a random UUID with the ".detDataView" suffix.
        if(!detDataViews.isEmpty()){
            FileUtil fileUtil = new FileUtil();
            String basePath = path + File.separatorChar+ UUID.randomUUID().toString() + ".detDataView";
            String rolesJson = JSON.toJSONString(detDataViews);
            fileUtil.writeMessageToFile(basePath, rolesJson);
        }
    }

    /**
     * Any id with no view stops the whole export with an exception before anything is written, so
     * a partial file is never produced.
     */
    public void exportDataView(String path, JSONArray viewIdObj) throws Exception {
        List<DetDataView> detDataViews = new ArrayList<>();
        for(Object viewId:viewIdObj){
            DetDataView detDataView = gdao.findById(DetDataView.class,viewId.toString());
            if(detDataView==null){
                throw new Exception(new StringBuilder("视图ID：").append(viewId.toString()).append("查询不到视图信息，导出终止").toString());
            }
            List<DetViewColumn> detViewColumns=detViewColumnService.listAll(detDataView);
            // The view and its columns are evicted before their links are set to null, so clearing
            // datApplication and detDataView changes only the exported objects and is not flushed
            // to the database.
            gdao.getSession().evict(detDataView);
            for(DetViewColumn detViewColumn:detViewColumns){
                gdao.getSession().evict(detViewColumn);
                // Clearing the column's back-reference removes the view-column cycle from the
                // object graph before JSON serialization.
                detViewColumn.setDetDataView(null);
            }
            Set<DetViewColumn> set= new HashSet<>();
            set.addAll(detViewColumns);
            detDataView.setDatApplication(null);
            detDataView.setDetViewColumns(set);
            detDataViews.add(detDataView);
        }
        writeViewToFile(path,detDataViews);
    }

    /**
     * 保存或更新
     * @param detDataView
     * @throws Exception
     */
    public void saveOrUpdate(DetDataView detDataView) throws Exception {
        // A view is matched on both name and application, so the same name in another application
        // creates a new view.
        List<DetDataView> detDataViews = gdao.queryHQL("from DetDataView where viewName=? and datApplication=?",detDataView.getViewName(),detDataView.getDatApplication());
        Set<DetViewColumn> set = detDataView.getDetViewColumns();
        DetDataView dataView = null;
        String creatorId = detDataView.getUpdateBy();
        if(detDataViews.isEmpty()){
            // New views get an id of "viewid:" followed by a random UUID, and start with an empty
            // column set because columns are saved separately below.
            String uid = new StringBuilder("viewid:").append(UUID.randomUUID().toString()).toString();
            detDataView.setViewId(uid);
            detDataView.setDetViewColumns(new HashSet<>());
            gdao.save(detDataView);
            dataView = detDataView;
        }else{
            DetDataView dbDataView = detDataViews.get(0);
            // On a match the incoming values overwrite the stored view, but its id, application,
            // creation fields and columns stay as stored.
            BeanUtils.copyProperties(detDataView, dbDataView, new String[]{"viewId", "datApplication", "createTime", "creator", "detViewColumns"});
            gdao.update(dbDataView);
            dataView = dbDataView;
        }
        if(dataView!=null){
            // Each incoming column is stamped with the caller's updateBy user and the current time
            // and attached to the saved view, then matched by column name within that view.
            for(DetViewColumn detViewColumn:set){
                Timestamp ts = new Timestamp(System.currentTimeMillis());
                detViewColumn.setCreateTime(ts);
                detViewColumn.setCreator(creatorId);
                detViewColumn.setUpdateBy(creatorId);
                detViewColumn.setUpdateTime(ts);
                detViewColumn.setDetDataView(dataView);
                List<DetViewColumn> column = gdao.queryHQL("from DetViewColumn where detDataView=? and columnName=?",dataView, detViewColumn.getColumnName());
                if(column.isEmpty()){
                    detViewColumnService.create(detViewColumn);
                }else{
                    DetViewColumn dbcolumn = column.get(0);
                    // The column's identifier property name is read from Hibernate metadata so the
                    // stored id is excluded from the copy and never overwritten.
                    String columnIdName = gdao.getSession().getSessionFactory().getClassMetadata(DetViewColumn.class).getIdentifierPropertyName();
                    // Creation time and creator are excluded too, so the stamps set above only
                    // take effect for columns that are newly created.
                    BeanUtils.copyProperties(detViewColumn,dbcolumn,new String[]{columnIdName,"detDataView","createTime","creator"});
                    gdao.update(dbcolumn);
                }
            }
        }
    }

    /**
     * Does nothing for an empty upload; the target application is looked up once and assigned to
     * every imported view.
     */
    public void importFile(MultipartFile file, HttpServletRequest request, String creatorId, String datappid) throws Exception {
        if(!file.isEmpty()){
            DatApplication datApplication = gdao.findById(DatApplication.class,datappid);
            InputStream inputStream = file.getInputStream();
            ZipInputStream zin = new ZipInputStream(inputStream);
            ZipEntry entry;
            // Each zip entry is read in turn; getNextEntry moves the stream to the next entry, so
            // one entry's reader reaches end of input at that entry's end.
            while ((entry = zin.getNextEntry()) != null) {
                // The per-entry reader is not closed, since closing it would also close the zip
                // stream that later entries are read from.
                BufferedReader in = new BufferedReader(new InputStreamReader(zin, "utf-8"));
                StringBuffer fileContent = new StringBuffer("");
                String s;
                // Lines are joined with no separator, which keeps JSON written on a single line
                // unchanged.
                while ((s = in.readLine()) != null) {
                    fileContent.append(s);
                }
                String tmp = fileContent.toString();
                if(StringUtils.isNotBlank(tmp)){
                    // Each non-blank entry must hold a JSON array of views; parse errors propagate
                    // and stop the import.
                    List<DetDataView> detDataViews = JSON.parseArray(tmp,DetDataView.class);
                    for(DetDataView detDataView:detDataViews){
                        Timestamp ts = new Timestamp(System.currentTimeMillis());
                        detDataView.setCreateTime(ts);
                        detDataView.setCreator(creatorId);
                        detDataView.setUpdateBy(creatorId);
                        detDataView.setUpdateTime(ts);
                        // Creation and update stamps and the application are set here before
                        // saveOrUpdate, which takes the column stamps from updateBy.
                        detDataView.setDatApplication(datApplication);
                        this.saveOrUpdate(detDataView);
                    }
                }
            }
            zin.closeEntry();
            zin.close();
        }
    }

}
