// Stand-in for the unserved org.reficio soap-builder: one operation of a WSDL binding (read by wsdl4j).
package org.reficio.ws.builder;

import javax.wsdl.BindingOperation;

/**
 * WSDL绑定中的一个操作
 */
public class SoapOperation {

    private final BindingOperation bindingOperation;
    private final String soapAction;

    SoapOperation(BindingOperation bindingOperation, String soapAction) {
        this.bindingOperation = bindingOperation;
        this.soapAction = soapAction;
    }

    BindingOperation getBindingOperation() {
        return bindingOperation;
    }

    public String getOperationName() {
        return bindingOperation.getName();
    }

    public String getSoapAction() {
        return soapAction;
    }
}
