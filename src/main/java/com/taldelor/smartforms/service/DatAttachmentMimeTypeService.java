/*
 * Manages attachment MIME type records through the inherited gdao data-access object: listing,
 * lookup by id or file extension, creation, update and batch deletion. Lookups return null or an
 * empty list and log a warning instead of throwing when nothing matches.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DatAttachmentMimeType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

/**
 * 附件MIME类型服务类
 */
@Service
public class DatAttachmentMimeTypeService extends BaseDataService {

    private static final Logger LOG = LoggerFactory.getLogger(DatAttachmentMimeTypeService.class);

    public List<DatAttachmentMimeType> listAll() {
        List<DatAttachmentMimeType> list = this.gdao.findAll(DatAttachmentMimeType.class);
        if (list.isEmpty()) {
            LOG.warn("没有找到MIME类型");
        }
        return list;
    }

    public List<DatAttachmentMimeType> listAll(int page, int rows) {
        // Results are sorted by fileExtName, so successive pages follow one fixed order.
        List<DatAttachmentMimeType> list = this.gdao.queryHQLByPage("from DatAttachmentMimeType order by fileExtName", page, rows, null);
        if (list.isEmpty()) {
            LOG.warn("没有找到MIME类型");
        }
        return list;
    }

    public DatAttachmentMimeType load(String id) {
        DatAttachmentMimeType mime = this.gdao.findById(DatAttachmentMimeType.class, id);
        if (mime == null) {
            LOG.warn("没有找到MIME类型，MIME类型ID=" + id);
        }
        return mime;
    }

    public DatAttachmentMimeType loadByExtName(String extName) {
        DatAttachmentMimeType resultMime = null;

        // Query by example with only the extension set; if several records share that extension,
        // the first one returned wins, and null is returned when none match.
        DatAttachmentMimeType examMime = new DatAttachmentMimeType();
        examMime.setFileExtName(extName);
        List<DatAttachmentMimeType> mimes = this.gdao.findExample(examMime);
        if (mimes.isEmpty()) {
            LOG.warn("没有找到MIME类型，fileExtName=" + extName);
        } else {
            resultMime = mimes.get(0);
        }
        return resultMime;
    }
    
    public String create(DatAttachmentMimeType datmime) {
        // The id is always generated here and overwrites any id the caller set, giving "mime:"
        // followed by a random UUID.
        String uid = "mime:" + UUID.randomUUID().toString();
        datmime.setMimeId(uid);
        this.gdao.save(datmime);
        return uid;
    }

    public boolean update(DatAttachmentMimeType datmime) {
        boolean result = false;
        DatAttachmentMimeType dbDatMime = this.gdao.findById(DatAttachmentMimeType.class, datmime.getMimeId());
        if (dbDatMime != null) {
            // Spring's copyProperties also copies null values, so fields left null in the incoming
            // object overwrite stored ones.
            BeanUtils.copyProperties(datmime, dbDatMime);
            this.gdao.update(dbDatMime);
            result = true;
        } else {
            LOG.warn("找不到MIME类型对象，无法更新！");
        }
        return result;
    }

    /**
     * Ids that are not found are skipped without error; for ids {a, b} where only a exists with
     * extension pdf, this returns 1 and appends "pdf; " to the caller's buffer.
     */
    public int delete(String[] ids, StringBuffer delFileExtName) {

        int result = 0;
        List<DatAttachmentMimeType> datMimes = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            DatAttachmentMimeType mime = this.gdao.findById(DatAttachmentMimeType.class, ids[i]);
            if (mime != null) {
                delFileExtName.append(mime.getFileExtName()+"; ");
                datMimes.add(mime);
                ++result;
            }
        }
        // One delete call covers every record found, even when the list is empty.
        this.gdao.delete(datMimes);
        return result;
    }

}
