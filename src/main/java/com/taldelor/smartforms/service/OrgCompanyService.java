/*
 * Manages company records: a paged listing with an optional name filter, a full listing, and one
 * save method that inserts or updates depending on whether companyNum is set. saveOrUpdate keeps
 * companyCode unique by querying for it before an insert, and before an update that changes the
 * code. On a clash it throws an Exception instead of writing.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.OrgCompany;
import com.taldelor.smartforms.entity.OrgRole;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class OrgCompanyService extends BaseDataService {

    public Map<String, Object> shows(Integer page, Integer rows, String name) {
        List<OrgCompany> orgCompanys = new ArrayList<OrgCompany>();
         Long count = 0L;
            // A blank name lists every company ordered by companyName. Otherwise companyName must
            // contain name, and the count uses the same filter without the ordering.
            if (StringUtils.isBlank(name)) {
                orgCompanys = gdao.findByPage("from OrgCompany order by companyName ", page, rows, null);
                count = gdao.count("from OrgCompany",null);

            } else {
                orgCompanys = gdao.findByPage("from OrgCompany where companyName like ? order by companyName ",
                        page, rows, "%" + name + "%");
                count = gdao.count("from OrgCompany where companyName like ?",new Object[]{"%" + name + "%"});

            }

        Map<String, Object> results = new HashMap<String,Object>();
        results.put("total", count);
        results.put("rows", orgCompanys);
        return results;
    }

    public void saveOrUpdate(OrgCompany orgCompany) throws Exception{
        // A blank companyNum marks a new company. It gets a key of "companyid:" followed by a
        // random UUID, and its code is checked for duplicates before saving.
        if (StringUtils.isBlank(orgCompany.getCompanyNum())) {
            orgCompany.setCompanyNum("companyid:" + UUID.randomUUID().toString());
            List<OrgCompany> orgCompanyExist = gdao.queryHQL(
                    "from OrgCompany " +
                            "where  companyCode=?",
                    orgCompany.getCompanyCode());
            if(!orgCompanyExist.isEmpty())
                throw new Exception("公司编码已存在");
            gdao.save(orgCompany);
        }else{
            OrgCompany company = gdao.findById(OrgCompany.class,orgCompany.getCompanyNum());
            // The duplicate-code query runs only when the code differs from the stored one, so an
            // edit that keeps its own code does not match its own record.
            if(!company.getCompanyCode().equals(orgCompany.getCompanyCode())){
                List<OrgRole> roleExist = gdao.queryHQL(
                        "from OrgCompany " +
                                "where  companyCode=?",
                        orgCompany.getCompanyCode());
                if(!roleExist.isEmpty())
                    throw new Exception("公司编码已存在,修改失败");
            }
            // Copies every property except companyNum from the input onto the loaded entity, so
            // the stored key cannot change. Spring's copyProperties also copies null values, which
            // overwrite stored fields.
            BeanUtils.copyProperties(orgCompany,company,new String[]{"companyNum"});
            gdao.update(company);
        }
    }

    public List<OrgCompany> getAllCompany(){
        List<OrgCompany> companys = gdao.queryHQL("from OrgCompany");
        return companys;
    }

}
