/*
 * Spring MVC controller under /console/dataViewTag that answers view queries: it reads optional
 * filter conditions from a JSON request parameter, checks that columns and a view name were given,
 * and passes everything to DataViewTagService, whose map is the reply. On any failure the reply
 * carries state false and the message.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSON;
import com.taldelor.smartforms.service.DataViewTagService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 〈p〉视图tag控制层〈/p〉
 * @Title: DataViewTagController
 * @ProjectName smartforms
 */
@Controller

@RequestMapping(value = "/console/dataViewTag")
public class DataViewTagController extends BaseWebController {
    @Autowired
    private DataViewTagService dataViewTagService;

    @RequestMapping(value = "/view")
    @ResponseBody
    public Map<String, Object> view(Integer page, Integer row, String fields, String view,
                                    HttpServletRequest request, String order, String reflections) {
        // Without a "querys" parameter, or with an empty one, the filter list stays empty.
        List<Map<String, String>> querys = new ArrayList<>();
        String querysTmp = request.getParameter("querys");
        if (querysTmp != null && !querysTmp.equals("")) {
            // The JSON array is parsed and cast to a list of maps without checking the elements;
            // this runs before the try block, so malformed JSON is not turned into a state false
            // reply.
            List<?> parsedQuerys = JSON.parseArray(querysTmp, Object.class);
            querys = (List<Map<String, String>>) parsedQuerys;
        }

        Map<String, Object> retDataMap = new HashMap<>();
        try {
            // fields and view are both required; a blank value throws and the catch below turns it
            // into state false with that message.
            if (StringUtils.isBlank(fields)) {
                throw new Exception("查询列不能为空");
            }

            if (StringUtils.isBlank(view)) {
                throw new Exception("查询视图不能为空");
            }

            // The service builds the full reply map, including paging from page and row, the order
            // and reflections.
            retDataMap = dataViewTagService.dataViews(fields, view, page, row, querys, order, reflections, request);
        } catch (Exception e) {
            e.printStackTrace();
            retDataMap.put("state", false);
            retDataMap.put("msg", e.getMessage());
        }
        return retDataMap;
    }
}
