// Stand-in for the unserved org.reficio soap-builder: a WSDL read by wsdl4j, its schemas compiled by XMLBeans.
package org.reficio.ws.builder.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaTypeLoader;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.impl.schema.SoapEncSchemaTypeSystem;
import org.reficio.ws.builder.SoapBuilder;
import org.w3c.dom.Element;

/**
 * 已解析的WSDL：绑定列表，按绑定名取 SoapBuilder
 */
public class Wsdl {

    private final Definition definition;
    private final SchemaTypeLoader schemaTypeLoader;

    private Wsdl(Definition definition, SchemaTypeLoader schemaTypeLoader) {
        this.definition = definition;
        this.schemaTypeLoader = schemaTypeLoader;
    }

    /**
     * 读取并解析WSDL
     *
     * @param wsdlUrl WSDL地址
     */
    public static Wsdl parse(String wsdlUrl) {
        try {
            WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
            reader.setFeature("javax.wsdl.verbose", false);
            Definition definition = reader.readWSDL(wsdlUrl);
            return new Wsdl(definition, compileSchemas(definition));
        } catch (WSDLException | XmlException e) {
            throw new IllegalArgumentException("WSDL解析失败：" + wsdlUrl, e);
        }
    }

    /**
     * 所有绑定的QName
     */
    public List<QName> getBindings() {
        List<QName> names = new ArrayList<>();
        for (Object key : definition.getAllBindings().keySet()) {
            names.add((QName) key);
        }
        return names;
    }

    public BindingFinder binding() {
        return new BindingFinder();
    }

    /**
     * 按绑定名查找绑定
     */
    public class BindingFinder {

        private String localPart;

        public BindingFinder localPart(String localPart) {
            this.localPart = localPart;
            return this;
        }

        public SoapBuilder find() {
            for (Object obj : definition.getAllBindings().values()) {
                Binding binding = (Binding) obj;
                if (binding.getQName().getLocalPart().equals(localPart)) {
                    return new SoapBuilder(definition, binding, schemaTypeLoader);
                }
            }
            throw new IllegalArgumentException("WSDL中找不到绑定：" + localPart);
        }
    }

    /**
     * 编译WSDL（含导入的WSDL）types 中的 schema
     */
    private static SchemaTypeLoader compileSchemas(Definition definition) throws XmlException {
        SchemaTypeLoader builtin = XmlBeans.typeLoaderUnion(new SchemaTypeLoader[] {
                XmlBeans.getBuiltinTypeSystem(), SoapEncSchemaTypeSystem.get() });
        List<XmlObject> schemas = new ArrayList<>();
        collectSchemas(definition, schemas, new HashSet<Definition>());
        if (schemas.isEmpty()) {
            return builtin;
        }
        XmlOptions options = new XmlOptions();
        options.setCompileNoUpaRule();
        options.setCompileNoPvrRule();
        options.setCompileDownloadUrls();
        SchemaTypeLoader compiled = XmlBeans.compileXsd(schemas.toArray(new XmlObject[0]), builtin, options);
        return XmlBeans.typeLoaderUnion(new SchemaTypeLoader[] { compiled, builtin });
    }

    private static void collectSchemas(Definition definition, List<XmlObject> schemas, Set<Definition> seen)
            throws XmlException {
        if (!seen.add(definition)) {
            return;
        }
        Types types = definition.getTypes();
        if (types != null) {
            for (Object ext : types.getExtensibilityElements()) {
                if (ext instanceof Schema) {
                    Element element = ((Schema) ext).getElement();
                    // schema 元素继承 definitions 上声明的命名空间前缀
                    Map<String, String> namespaces = new HashMap<>();
                    for (Object key : definition.getNamespaces().keySet()) {
                        String prefix = (String) key;
                        String attr = prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix;
                        if (!element.hasAttribute(attr)) {
                            namespaces.put(prefix, definition.getNamespace(prefix));
                        }
                    }
                    XmlOptions options = new XmlOptions();
                    options.setLoadAdditionalNamespaces(namespaces);
                    options.setDocumentSourceName(definition.getDocumentBaseURI());
                    schemas.add(XmlObject.Factory.parse(element, options));
                }
            }
        }
        for (Object list : definition.getImports().values()) {
            for (Object imp : (List<?>) list) {
                Definition imported = ((Import) imp).getDefinition();
                if (imported != null) {
                    collectSchemas(imported, schemas, seen);
                }
            }
        }
    }
}
