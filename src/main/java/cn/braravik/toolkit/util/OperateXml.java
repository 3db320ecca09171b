/*
 * Parses an XML file into a JDOM Document with external entities turned off. After printing the
 * stack trace, it returns null on any failure. A second helper turns a list of elements into their
 * text.
 */
package cn.braravik.toolkit.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * 依赖外部jar包 jdom
 *
 */
public class OperateXml {

	public static Document readFileToDocument(String filepath) {
		SAXBuilder saxb = new SAXBuilder();
		// 不解析外部实体
		saxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// JDOM建解析器时按此值重设external-general-entities
		saxb.setExpandEntities(false);
		try {
			Document document = saxb.build(new File(filepath));
			return document;
 		} catch (Exception ex) {
			ex.printStackTrace();
 		}
		return null;
	}
	
	@SuppressWarnings("rawtypes")
	public static List<String> getChildList(List list){
		Iterator childIter = list.iterator();
		List<String> childTexts = new ArrayList<String>();
		while (childIter.hasNext()) {
			Element element = (Element) childIter.next();
			childTexts.add(element.getText());
		}
		return childTexts;
	}

}
