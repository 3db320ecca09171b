/*
 * Round-trips data through the properties and XML helpers using temp files that each test deletes.
 * The properties test writes, appends and reads back non-ASCII values and a URL full of :, ? and
 * =. The XML test reads a document whose DTD declares an external entity pointing at another temp
 * file.
 */
package cn.braravik.toolkit.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;
import org.junit.Test;

public class OperateFilesTest {

	@Test
	public void propertiesWriteReadAppend() throws Exception {
		File file = File.createTempFile("operate", ".properties");
		Map<String, String> map = new HashMap<String, String>();
		map.put("name", "张三");
		map.put("url", "jdbc:mysql://127.0.0.1:3306/braravik?useUnicode=true");
		OperateProperties.writeResourceFile(file, map);
		assertEquals(map, OperateProperties.readResourceFile(file));
		Map<String, String> more = new HashMap<String, String>();
		more.put("name", "李四");
		more.put("city", "北京");
		// Appending a key that already exists leaves the later value when the file is read back:
		// name becomes 李四 and city is added.
		OperateProperties.appendResourceFile(file, more);
		map.putAll(more);
		assertEquals(map, OperateProperties.readResourceFile(file));
		file.delete();
	}

	@Test
	public void xmlChildTextsWithoutExternalEntities() throws Exception {
		File secret = File.createTempFile("secret", ".txt");
		Files.write(secret.toPath(), "top secret".getBytes());
		File xml = File.createTempFile("operate", ".xml");
		Files.write(xml.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE root [<!ENTITY ext SYSTEM \"" + secret.toURI() + "\">]>\n"
				+ "<root><a>一</a><a>two</a><b>[&ext;]</b></root>").getBytes("UTF-8"));
		Element root = OperateXml.readFileToDocument(xml.getPath()).getRootElement();
		// getChildList returns the text of each element in document order.
		assertEquals(Arrays.asList("一", "two"), OperateXml.getChildList(root.getChildren("a")));
		// The entity must not be expanded: the text of b must not contain the other file's
		// contents.
		assertFalse(root.getChild("b").getValue(), root.getChild("b").getValue().contains("secret"));
		secret.delete();
		xml.delete();
	}
}
