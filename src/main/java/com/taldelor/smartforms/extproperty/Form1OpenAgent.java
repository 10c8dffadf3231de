/*
 * Demo form-open hook that prints its inputs and looks up the employee named demouser. It passes
 * combo box data to the page through a request attribute and reads the rows of table1 for the
 * document. Only the comboData attribute and the true return value reach the caller; the employee
 * and the table rows are only printed.
 */
package com.taldelor.smartforms.extproperty;

import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.service.DatTableRowService;
import com.taldelor.smartforms.service.OrgEmployeeService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

/**
 * json格式
 * 演示服务 - 表单加载
 * 可以获得基础的参数，通过request进行获取跟文档相关的一些参数。
 */
public class Form1OpenAgent implements  ISmartCtrlExtProperty{
    private static final Logger LOG = LoggerFactory.getLogger(Form1OpenAgent.class);
    @Override
    public Object execute(WebApplicationContext wac,String documentId,HttpServletRequest request)
    {
        System.out.println("wac: "+ wac.toString());
        // documentId must not be null here, because toString is called on it.
        System.out.println("documentId: "+ documentId.toString());
        System.out.println("request: "+ request.toString());
        System.out.println("open event...........");


        List<String> datas = new ArrayList<String>();
        OrgEmployeeService orgEmployeeService = wac.getBean(OrgEmployeeService.class);
        OrgEmployee orgemp = orgEmployeeService.getEmpByName("demouser");
        if(orgemp != null)
        {
            System.out.println(orgemp.getEmpNum() + "=" + orgemp.getEmpName());
        }
        // 演示打开时，触发

        // 下拉框数据源传递
        String data = "B3F8A7FD8EE9077C482569D400378941|信息技术部,B3F8A7FD8EE9077C482569D400378942|销售部,B3F8A7FD8EE9077C482569D400378943|生产部";
        // comboData is a comma-separated list of entries, each joining a key and a label with a
        // vertical bar.
        request.setAttribute("comboData", data);



        // 表格数据传递
        DatTableRowService datTableRowService = (DatTableRowService)wac.getBean(DatTableRowService.class);
        List<Map<String, Object>> datas1 = null;

        datas1 = datTableRowService.getTableDatas(documentId, "table1");
        JSONObject jsodatas = new JSONObject();
        // The rows are wrapped under a datas key only for the indented print below.
        jsodatas.put("datas", datas1);
        System.out.println("动态表格数据==== " + jsodatas.toString(2));
        return true;
    }
}
