/*
 * Spring MVC controller under /console/datTableRow that returns the rows of one table in a
 * document as JSON, with the row maps under "data" and "state" true. One endpoint passes item and
 * order on to the service as well; the GET endpoint calls the two-argument form. Both catch any
 * exception and reply with state false and its message.
 */
package com.taldelor.smartforms.controller;

import com.taldelor.smartforms.service.DatTableRowService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 〈p〉表名对应的数据.前台控制层〈/p〉
 * @Title: DatTableRowController
 * @ProjectName smartforms
 */
@Controller
@RequestMapping("/console/datTableRow")
public class DatTableRowController extends BaseWebController {
    @Autowired
    private DatTableRowService datTableRowService;

    @RequestMapping(value = "/getTableDatas")
    @ResponseBody
    public Map<String, Object> getTableDatas(String documentId, String tableId, String item, String order) {
        Map<String, Object> results = new HashMap<>();
        try {
            List<Map<String, Object>> datas = datTableRowService.getTableDatas(documentId, tableId, item, order);
            results.put("data", datas);
            results.put("state", true);
        } catch (Exception e) {
            // Only this endpoint prints the stack trace; the GET endpoint below reports the
            // message alone.
            e.printStackTrace();
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    @GetMapping("/getTableData")
    @ResponseBody
    public Map<String, Object> getTableData(String documentId, String tableId) {
        Map<String, Object> results = new HashMap<>();
        try {
            // Two-argument overload: only the document and table ids are given, with no item or
            // order.
            List<Map<String, Object>> datas = datTableRowService.getTableDatas(documentId, tableId);
            results.put("data", datas);
            results.put("state", true);
        } catch (Exception e) {
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }
}
