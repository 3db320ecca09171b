package cn.braravik.toolkit.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class OperateProperties {
	/**
	 * 
	 * readResourceFile:(以UTF-8读取properties文件并返回键值对). <br/>
	 *
	 * @param file
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static Map<String, String> readResourceFile(File file) throws FileNotFoundException, IOException{
		Properties pps = new Properties();
		FileInputStream fis = new FileInputStream(file);
		// Loading through a reader with an explicit charset avoids the ISO-8859-1 decoding that
		// load(InputStream) uses.
		InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
		BufferedReader br = new BufferedReader(isr);
		try {
			pps.load(br);
		} finally {
			br.close();
		}
        Enumeration keys = pps.propertyNames();
        // A HashMap keeps no order from the file.
        Map<String, String>map= new HashMap<String, String>();
        while(keys.hasMoreElements()){
        	String strKey = (String) keys.nextElement();
        	String strValue = pps.getProperty(strKey);
        	map.put(strKey, strValue);
        }
        return map;
	}
	
	/**
	 * 
	 * writeResourceFile:(将键值对写入文件，覆盖原有内容). <br/>
	 *
	 * @param file
	 * @param map
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static boolean writeResourceFile(File file,Map<String, String> map) throws FileNotFoundException, IOException{
		Properties pps = new Properties();
		// Opening a PrintStream truncates the file, so all previous content is replaced.
		PrintStream fW = new PrintStream(file);
		pps.putAll(map);
		pps.store(fW, null);
		fW.close();
		return true;
	}
	
	/**
	 * 
	 * appendResourceFile:(将键值对合并到文件原有内容中). <br/>
	 *
	 * @param file
	 * @param map
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static boolean appendResourceFile(File file,Map<String, String> map) throws FileNotFoundException, IOException{
		Properties pps = new Properties();
		FileInputStream fis = new FileInputStream(file);
		try {
			pps.load(fis);
		} finally {
			fis.close();
		}
		// Entries from map replace file values that have the same key before the full rewrite.
		Map<String, String> oldMap = readResourceFile(file);
		oldMap.putAll(map);
		return writeResourceFile(file,oldMap);
	}	
	
}
