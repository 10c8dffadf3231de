/*
 * Puts fixed read and write permission lists for a document into request attributes. Two
 * department ids may read, one may write, and the employee and role lists are empty. The method
 * returns true after setting six attributes.
 */
package com.taldelor.smartforms.extproperty;

import com.taldelor.smartforms.service.DatDocumentRightService;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.WebApplicationContext;

public class SaveDocumentRightExtProperty implements ISmartCtrlExtProperty {
    @Override
    public Object execute(WebApplicationContext wac, String documentId, HttpServletRequest request)
    {
        System.out.println("documentIddocumentId:"+documentId);
        DatDocumentRightService datDocumentRightService = (DatDocumentRightService) wac.getBean("datDocumentRightService", DatDocumentRightService.class);
        List<String> deptIdsRead=new ArrayList<String>();
        List<String> deptIdsWrite=new ArrayList<String>();
        List<String> userIds=new ArrayList<String>();
        List<String> roles=new ArrayList<String>();
        // The department ids are constants, so every document gets the same rights.
        deptIdsRead.add("10045510000000000002");
        deptIdsRead.add("100483100000000049MN");

        deptIdsWrite.add("10045510000000000002");
        //查看权限
        String read = "read";
        // Each key joins the access type to a suffix, so read gives readdatDocumentRightEmployee:.
        // The same userIds and roles list objects back both the read and the write attributes.
        request.setAttribute(read+"datDocumentRightEmployee:", userIds);//传空数组，如果没有userIds
        request.setAttribute(read+"datDocumentRightRole:", roles);//传空数组，如果没有roles
        request.setAttribute(read+"datDocumentRightDept:",deptIdsRead);

        //修改权限
        String write = "write";
        request.setAttribute(write+"datDocumentRightEmployee:", userIds);//传空数组，如果没有userIds
        request.setAttribute(write+"datDocumentRightRole:", roles);//传空数组，如果没有roles
        request.setAttribute(write+"datDocumentRightDept:",deptIdsWrite);





        return true;

    }
}
