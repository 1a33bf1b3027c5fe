/*
 * Parses XML namespace-aware and looks elements up by local name, so a:p or p:sp match whatever
 * prefix a file binds. The numeric and boolean readers build on attr and turn missing or
 * unreadable values into the caller's default, so model classes can read optional attributes
 * without checks.
 */
package com.pelvonex.office.pptx.xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 命名空间感知的 DOM 小工具：按本地名查子元素、读属性。
 * <p>
 * 所有查询都接受 null 元素，返回 null、空列表或给定的默认值。
 */
public final class Dom {

    private Dom() {
    }

    /** Parses with namespaces on, so getLocalName works; a null or broken text throws. */
    public static Document parse(String xml) throws IOException {
        if (xml == null) throw new IOException("没有 XML 内容");
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            // A new factory is made on each call, so parse shares no parser state between calls.
            return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException | SAXException e) {
            // Parser errors are wrapped so callers handle one IOException type; the original
            // exception is kept as the cause.
            throw new IOException("XML 解析失败：" + e.getMessage(), e);
        }
    }

    /** 第一个本地名为 name 的直接子元素。 */
    public static Element child(Element el, String name) {
        if (el == null) return null;
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Text, comments and other non-element nodes are skipped; the namespace URI is not
            // compared, so any prefix matches.
            if (n instanceof Element && name.equals(n.getLocalName())) return (Element) n;
        }
        return null;
    }

    /** 全部本地名为 name 的直接子元素，文档顺序。 */
    public static List<Element> children(Element el, String name) {
        List<Element> out = new ArrayList<>();
        for (Element c : childrenAll(el)) if (name.equals(c.getLocalName())) out.add(c);
        return out;
    }

    /** 全部直接子元素，文档顺序。 */
    public static List<Element> childrenAll(Element el) {
        List<Element> out = new ArrayList<>();
        if (el == null) return out;
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) out.add((Element) n);
        }
        return out;
    }

    /** 任意深度下第一个本地名为 name 的元素（文档顺序），不含 el 本身。 */
    public static Element descendant(Element el, String name) {
        if (el == null) return null;
        // The "*" namespace matches the local name in any namespace, and the list is in document
        // order, so item 0 is the first match in a depth-first walk.
        NodeList all = el.getElementsByTagNameNS("*", name);
        return all.getLength() == 0 ? null : (Element) all.item(0);
    }

    /** 无命名空间属性；缺失返回 null。 */
    public static String attr(Element el, String name) {
        // hasAttribute matches the qualified name, so a prefixed attribute such as r:embed has to
        // be read with attrNS.
        return el != null && el.hasAttribute(name) ? el.getAttribute(name) : null;
    }

    public static String attrNS(Element el, String ns, String name) {
        // Looks up by namespace URI and local name, so the prefix used in the file does not
        // matter.
        return el != null && el.hasAttributeNS(ns, name) ? el.getAttributeNS(ns, name) : null;
    }

    public static long longAttr(Element el, String name, long dflt) {
        String v = attr(el, name);
        if (v == null) return dflt;
        try {
            // Only whole numbers with optional surrounding spaces parse; "12.5" or "1e3" give
            // dflt.
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    public static int intAttr(Element el, String name, int dflt) {
        // The cast from long wraps values outside int range; 4294967297 becomes 1.
        return (int) longAttr(el, name, dflt);
    }

    public static double doubleAttr(Element el, String name, double dflt) {
        String v = attr(el, name);
        if (v == null) return dflt;
        try {
            // Double.parseDouble also accepts forms such as "1e3" and "NaN".
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** xsd:boolean: "1"/"true" and "0"/"false"; anything else gives the default. */
    public static boolean boolAttr(Element el, String name, boolean dflt) {
        String v = attr(el, name);
        // Matching is exact and case-sensitive, with no trimming: "TRUE" or " 1" give dflt.
        if ("1".equals(v) || "true".equals(v)) return true;
        if ("0".equals(v) || "false".equals(v)) return false;
        return dflt;
    }
}
