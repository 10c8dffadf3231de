/*
 * Serves the console's rule-type JSON endpoints for saving, listing and deleting rule types, each
 * delegating to DetRuleTypeService and wrapping the outcome in a map. Every handler returns state
 * true on success. On any exception it logs the error and returns state false with the exception
 * message as msg, so the caller never receives a thrown error.
 */
package com.taldelor.smartforms.controller;

import com.taldelor.smartforms.entity.DetRuleType;
import com.taldelor.smartforms.service.DetRuleTypeService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/console/detRuleType")
public class DetRuleTypeController extends BaseWebController {

    public static final Logger LOGGER = LoggerFactory.getLogger(DetRuleTypeController.class);

    @Autowired
    private DetRuleTypeService detRuleTypeService;

    @RequestMapping("createOrUpdate")
    @ResponseBody
    public Map<String, Object> createOrUpdate(DetRuleType detRuleType) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            // The current user's name is read from the session under _currUserName and written as
            // both creator and updater, whichever branch follows. If the attribute is absent, both
            // are set to null.
            String userName = (String) getSession().getAttribute("_currUserName");
            detRuleType.setCreator(userName);
            detRuleType.setUpdateBy(userName);
            // A blank typeId (null, empty or only whitespace) marks a new record. It is given an
            // id made of "rt:" and a random UUID, 39 characters in all, before create is called.
            // Any other value is taken as an existing id and sent to update.
            if (StringUtils.isBlank(detRuleType.getTypeId())) {
                // 生成id
                detRuleType.setTypeId("rt:" + UUID.randomUUID().toString());
                detRuleTypeService.create(detRuleType);
            } else {
                detRuleTypeService.update(detRuleType);
            }
            results.put("state", true);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    @RequestMapping(value = {"/getDetRuleType"})
    @ResponseBody
    public Map<String, Object> getDetRuleType() {
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            // The list of maps from the service is returned unchanged under the data key.
            List<Map<String, Object>> detRuleTypes = detRuleTypeService.getDetRuleType();
            results.put("state", true);
            results.put("data", detRuleTypes);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    @RequestMapping(value = {"/deletRuleType"})
    @ResponseBody
    public Map<String, Object> deletRuleType(String typeId) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            detRuleTypeService.delete(typeId);
            results.put("state", true);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

}
