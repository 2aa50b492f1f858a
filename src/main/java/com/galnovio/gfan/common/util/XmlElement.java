package com.galnovio.gfan.common.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small XML element tree. Requests are built with addChild/addText/setAttribute and written
 * with toString(); responses are read with parseXml and the getters. getChild and getChildren
 * look at direct children only, and getChildren answers null when no child has that name.
 */
public class XmlElement {

    private String name;
    private Map<String, String> attributes = new LinkedHashMap<String, String>();
    private List<XmlElement> children = new ArrayList<XmlElement>();
    private StringBuilder text;

    public XmlElement(String name) {
        this.name = name;
    }

    /**
     * Reads the whole stream (UTF-8 unless the XML declaration names another encoding) and
     * returns the document element, or null for a document without one. The stream stays open.
     */
    public static XmlElement parseXml(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        XmlElement root = null;
        ArrayList<XmlElement> stack = new ArrayList<XmlElement>();
        int type = parser.getEventType();
        while (type != XmlPullParser.END_DOCUMENT) {
            switch (type) {
                case XmlPullParser.START_TAG:
                    XmlElement element = new XmlElement(parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        element.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    if (stack.isEmpty()) {
                        root = element;
                    } else {
                        stack.get(stack.size() - 1).addChild(element);
                    }
                    stack.add(element);
                    break;
                case XmlPullParser.END_TAG:
                    stack.remove(stack.size() - 1);
                    break;
                case XmlPullParser.TEXT:
                    // Whitespace between elements is layout, not content.
                    if (!stack.isEmpty() && !parser.isWhitespace()) {
                        stack.get(stack.size() - 1).addText(parser.getText());
                    }
                    break;
                default:
                    break;
            }
            type = parser.next();
        }
        return root;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void addChild(XmlElement child) {
        children.add(child);
    }

    public void addText(String text) {
        if (this.text == null) {
            this.text = new StringBuilder();
        }
        if (text != null) {
            this.text.append(text);
        }
    }

    /**
     * The attribute's value, or null when the element has no such attribute.
     */
    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * The index-th direct child called name, or null.
     */
    public XmlElement getChild(String name, int index) {
        int n = 0;
        for (XmlElement child : children) {
            if (child.name.equals(name)) {
                if (n == index) {
                    return child;
                }
                n++;
            }
        }
        return null;
    }

    /**
     * The direct children called name in document order, or null when there are none.
     */
    public List<XmlElement> getChildren(String name) {
        List<XmlElement> list = null;
        for (XmlElement child : children) {
            if (child.name.equals(name)) {
                if (list == null) {
                    list = new ArrayList<XmlElement>();
                }
                list.add(child);
            }
        }
        return list;
    }

    /**
     * Every direct child in document order; an empty list when there are none.
     */
    public List<XmlElement> getAllChildren() {
        return new ArrayList<XmlElement>(children);
    }

    /**
     * The element's own text without surrounding whitespace, or null when it has none.
     */
    public String getText() {
        return text == null ? null : text.toString().trim();
    }

    /**
     * Drops attributes, text and children of the whole subtree.
     */
    public void clear() {
        for (XmlElement child : children) {
            child.clear();
        }
        children.clear();
        attributes.clear();
        text = null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuilder sb) {
        sb.append('<').append(name);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            sb.append(' ').append(attribute.getKey()).append("=\"");
            escape(sb, attribute.getValue());
            sb.append('"');
        }
        if (text == null && children.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if (text != null) {
            escape(sb, text.toString());
        }
        for (XmlElement child : children) {
            child.write(sb);
        }
        sb.append("</").append(name).append('>');
    }

    private static void escape(StringBuilder sb, String value) {
        if (value == null) {
            return;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
    }
}
