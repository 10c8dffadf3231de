/*
 * Runs after a form is saved. It takes the row JSON posted in the request and saves it in a batch
 * into table1 of the document, for the current session user.
 */
package com.taldelor.smartforms.extproperty;

import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.service.DatTableRowService;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.json.JSONObject;
import org.springframework.web.context.WebApplicationContext;

/**
 * json格式
 * 演示服务 - 表单提交后的动作
 * 表单提交到服务器保存后，触发
 * 提供以下数据：
 * 1. request - 可以更丰富获取控件值
 * 2. param  - 表单全部数据
 */
public class DemoForm1PostSave implements  ISmartCtrlExtParmProperty{

    @Override
    public Object execute(WebApplicationContext wac,String documentId,HttpServletRequest request,JSONObject param)
    {
        Subject subject = SecurityUtils.getSubject();
        Session session = subject.getSession();
        String userNum = (String) session.getAttribute("_currUserNum");

        DatTableRowService datTableRowService = (DatTableRowService)wac.getBean(DatTableRowService.class);
        String rowJsonData = request.getParameter("rowJsonData");
        try {
            // A SmartformsException is only printed, so the method still returns true when the
            // batch save fails. The param argument is not read.
            int rowupd = datTableRowService.saveInBatch(rowJsonData, documentId, "table1", userNum);
            System.out.println("更新的表格行数=" + rowupd);
        } catch (SmartformsException e) {
            e.printStackTrace();
        }

        return true;
    }
}
