// Stand-in for the unserved org.reficio soap-builder: sample SOAP messages of a binding, WSDL read by wsdl4j, XML samples made by XMLBeans.
package org.reficio.ws.builder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.wsdl.extensions.soap12.SOAP12Body;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeLoader;
import org.apache.xmlbeans.impl.xsd2inst.SampleXmlUtil;

/**
 * 按WSDL绑定生成操作的SOAP请求/响应示例报文
 */
public class SoapBuilder {

    private static final String SOAP11_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SOAP12_ENV = "http://www.w3.org/2003/05/soap-envelope";
    private static final String FRAGMENT = "xml-fragment";
    private static final Pattern NS_DECL = Pattern.compile(" xmlns:([\\w.-]+)=\"([^\"]*)\"");

    private final Definition definition;
    private final Binding binding;
    private final SchemaTypeLoader schemaTypeLoader;

    public SoapBuilder(Definition definition, Binding binding, SchemaTypeLoader schemaTypeLoader) {
        this.definition = definition;
        this.binding = binding;
        this.schemaTypeLoader = schemaTypeLoader;
    }

    /**
     * 绑定的所有操作
     */
    public List<SoapOperation> getOperations() {
        List<SoapOperation> operations = new ArrayList<>();
        for (Object obj : binding.getBindingOperations()) {
            BindingOperation bop = (BindingOperation) obj;
            String soapAction = "";
            for (Object ext : bop.getExtensibilityElements()) {
                if (ext instanceof SOAPOperation) {
                    soapAction = ((SOAPOperation) ext).getSoapActionURI();
                } else if (ext instanceof SOAP12Operation) {
                    soapAction = ((SOAP12Operation) ext).getSoapActionURI();
                }
            }
            operations.add(new SoapOperation(bop, soapAction == null ? "" : soapAction));
        }
        return operations;
    }

    /**
     * 操作的请求报文示例
     */
    public String buildInputMessage(SoapOperation operation) {
        BindingOperation bop = operation.getBindingOperation();
        // 没有输入消息的操作没有请求报文
        if (bop.getOperation().getInput() == null) {
            return "";
        }
        return buildMessage(bop, bop.getOperation().getInput().getMessage(),
                bop.getBindingInput() == null ? null : bop.getBindingInput().getExtensibilityElements(), bop.getName());
    }

    /**
     * 操作的响应报文示例
     */
    public String buildOutputMessage(SoapOperation operation) {
        BindingOperation bop = operation.getBindingOperation();
        // 单向操作没有响应报文
        if (bop.getOperation().getOutput() == null) {
            return "";
        }
        return buildMessage(bop, bop.getOperation().getOutput().getMessage(),
                bop.getBindingOutput() == null ? null : bop.getBindingOutput().getExtensibilityElements(),
                bop.getName() + "Response");
    }

    private String buildMessage(BindingOperation bop, Message message, List<?> bodyExts, String rpcWrapperName) {
        String envNs = SOAP11_ENV;
        String style = "document";
        for (Object ext : binding.getExtensibilityElements()) {
            if (ext instanceof SOAPBinding && ((SOAPBinding) ext).getStyle() != null) {
                style = ((SOAPBinding) ext).getStyle();
            } else if (ext instanceof SOAP12Binding) {
                envNs = SOAP12_ENV;
                if (((SOAP12Binding) ext).getStyle() != null) {
                    style = ((SOAP12Binding) ext).getStyle();
                }
            }
        }
        for (Object ext : bop.getExtensibilityElements()) {
            if (ext instanceof SOAPOperation && ((SOAPOperation) ext).getStyle() != null) {
                style = ((SOAPOperation) ext).getStyle();
            } else if (ext instanceof SOAP12Operation && ((SOAP12Operation) ext).getStyle() != null) {
                style = ((SOAP12Operation) ext).getStyle();
            }
        }
        // soap:body 指定的消息部件与命名空间
        List<?> partNames = null;
        String bodyNs = null;
        if (bodyExts != null) {
            for (Object ext : bodyExts) {
                if (ext instanceof SOAPBody) {
                    partNames = ((SOAPBody) ext).getParts();
                    bodyNs = ((SOAPBody) ext).getNamespaceURI();
                } else if (ext instanceof SOAP12Body) {
                    partNames = ((SOAP12Body) ext).getParts();
                    bodyNs = ((SOAP12Body) ext).getNamespaceURI();
                }
            }
        }

        StringBuilder body = new StringBuilder();
        if (message != null) {
            for (Object obj : message.getOrderedParts(partNames)) {
                body.append(buildPart((Part) obj)).append("\n");
            }
        }

        StringBuilder content = new StringBuilder();
        if ("rpc".equalsIgnoreCase(style)) {
            String ns = (bodyNs == null || bodyNs.isEmpty()) ? definition.getTargetNamespace() : bodyNs;
            content.append("<ns:").append(rpcWrapperName).append(" xmlns:ns=\"").append(ns).append("\">\n");
            content.append(body);
            content.append("</ns:").append(rpcWrapperName).append(">\n");
        } else {
            content.append(body);
        }
        // 与 reficio 相同, 报文体中的命名空间前缀声明在 Envelope 上 (同一前缀对应不同命名空间时留在原处)
        Map<String, String> prefixes = new LinkedHashMap<>();
        Matcher m = NS_DECL.matcher(content);
        while (m.find()) {
            prefixes.merge(m.group(1), m.group(2), (a, b) -> a.equals(b) ? a : "");
        }
        StringBuilder envAttrs = new StringBuilder(" xmlns:soapenv=\"" + envNs + "\"");
        String bodyXml = content.toString();
        for (Map.Entry<String, String> e : prefixes.entrySet()) {
            if (!e.getValue().isEmpty() && !"soapenv".equals(e.getKey())) {
                String decl = " xmlns:" + e.getKey() + "=\"" + e.getValue() + "\"";
                envAttrs.append(decl);
                bodyXml = bodyXml.replace(decl, "");
            }
        }

        StringBuilder xml = new StringBuilder();
        xml.append("<soapenv:Envelope").append(envAttrs).append(">\n");
        // The Header is always empty, and soap:header parts of the binding are not built, unlike
        // reficio, which adds them to the Header.
        xml.append("<soapenv:Header/>\n");
        xml.append("<soapenv:Body>\n");
        xml.append(bodyXml);
        xml.append("</soapenv:Body>\n");
        xml.append("</soapenv:Envelope>");
        return xml.toString();
    }

    /**
     * 消息部件的示例：element 部件为该元素，type 部件为以部件名命名的元素
     */
    private String buildPart(Part part) {
        QName elementName = part.getElementName();
        if (elementName != null) {
            SchemaType docType = schemaTypeLoader.findDocumentType(elementName);
            if (docType == null) {
                throw new IllegalArgumentException("找不到消息部件的元素定义：" + elementName);
            }
            return SampleXmlUtil.createSampleForType(docType);
        }
        QName typeName = part.getTypeName();
        SchemaType type = (typeName == null) ? null : schemaTypeLoader.findType(typeName);
        if (type == null) {
            throw new IllegalArgumentException("找不到消息部件的类型定义：" + typeName);
        }
        String sample = SampleXmlUtil.createSampleForType(type);
        // 示例以 xml-fragment 为根，换成部件名
        if (sample.startsWith("<" + FRAGMENT + "/>")) {
            return "<" + part.getName() + "/>";
        }
        if (sample.startsWith("<" + FRAGMENT)) {
            sample = "<" + part.getName() + sample.substring(FRAGMENT.length() + 1);
            int end = sample.lastIndexOf("</" + FRAGMENT + ">");
            if (end >= 0) {
                sample = sample.substring(0, end) + "</" + part.getName() + ">";
            }
            return sample;
        }
        return "<" + part.getName() + ">" + sample + "</" + part.getName() + ">";
    }
}
