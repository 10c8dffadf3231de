/*
 * Spring AOP aspect that runs BPM routing hooks around DatDocumentController.saveDocument. Both
 * advices take the call's arguments and act only when there are exactly five. They read the third
 * argument as the request parameter map and act only if "__bpmrouting" has a non-blank first
 * value. The before hook then runs ahead of the controller method, and the after hook runs once it
 * finishes.
 */
package com.taldelor.smartforms.webload;

import com.taldelor.smartforms.service.bpm.BpmRoutingService;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;

@Component
@Aspect
public class DatDocumentSaveInterceptor {

    @Autowired
    private BpmRoutingService bpmRoutingService;

    /**
     * The body is empty; the method only names the expression so both advices match the same
     * controller method.
     */
    @Pointcut("execution(* com.taldelor.smartforms.controller.DatDocumentController.saveDocument(..))")
    public void declareJoinPointExpression() {
    }

    @Before("declareJoinPointExpression()")
    public void beforeMethod(JoinPoint joinpoint) throws Throwable {
        Object[] params = joinpoint.getArgs();
        if (params.length == 5) {
            // The third argument is taken to be the parameter map; if it is not a MultiValueMap
            // the cast throws here, and since this is before advice the save never runs.
            MultiValueMap<String,String> parameters = (MultiValueMap<String, String>) params[2];
            String bpmRoutingAct = parameters.getFirst("__bpmrouting");
            if (StringUtils.isNotBlank(bpmRoutingAct)) {
                bpmRoutingService.executeBeforeRouting(joinpoint);
            }
        }
    }

    @After("declareJoinPointExpression()")
    public void afterMethod(JoinPoint joinpoint) throws Throwable {
        Object[] params = joinpoint.getArgs();
        if (params.length == 5) {
            MultiValueMap<String,String> parameters = (MultiValueMap<String, String>) params[2];
            String bpmRoutingAct = parameters.getFirst("__bpmrouting");
            if (StringUtils.isNotBlank(bpmRoutingAct)) {
                // With @After this is also reached when saveDocument throws, so the after-routing
                // hook can run for a save that failed.
                bpmRoutingService.executeAfterRouting(joinpoint);
            }
        }
    }
}
