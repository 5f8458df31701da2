/*
 * Stand-in for the XML helper of a library of the code's maker, which no registry serves; parses
 * with dom4j.
 */
package com.ai.ipu.common.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class Dom4jHelper {

    private final Document document;

    public Dom4jHelper(InputStream in) throws Exception {
        this.document = new SAXReader().read(in);
    }

    /**
     * The attributes of each element the path selects, one map an element.
     */
    public List<Map<String, String>> getAttributes(String path) {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        for (Node node : document.selectNodes(path)) {
            result.add(attributesOf((Element) node));
        }
        return result;
    }

    /**
     * Root name -> one map per child of the root, holding "childName_attr" -> its attributes.
     */
    public Map<String, Object> getAll() {
        Element root = document.getRootElement();
        List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
        for (Element child : root.elements()) {
            Map<String, Object> entry = new HashMap<String, Object>();
            entry.put(child.getName() + "_attr", attributesOf(child));
            children.add(entry);
        }
        Map<String, Object> all = new HashMap<String, Object>();
        all.put(root.getName(), children);
        return all;
    }

    private static Map<String, String> attributesOf(Element element) {
        Map<String, String> attributes = new HashMap<String, String>();
        for (Attribute attribute : element.attributes()) {
            attributes.put(attribute.getName(), attribute.getValue());
        }
        return attributes;
    }
}
