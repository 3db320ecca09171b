/*
 * Keeps key-value pairs in one static synchronized HashMap shared by every instance in the class
 * loader. Null keys and values are accepted, and nothing ever expires.
 */
package cn.braravik.toolkit.memoryservice.common.impl;

import cn.braravik.toolkit.memoryservice.MemoryService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MemoryServiceImpl implements MemoryService {

	/**
	 * 内存空间
	 */
	public static Map<String,Object> mapMemory = Collections.synchronizedMap(new HashMap<String, Object>());
	
	@Override
	public void setObject(String strKey, Object obj) {
		mapMemory.put(strKey, obj);
	}

	@Override
	public void delData(String strKey) {
		mapMemory.remove(strKey);
	}

	@Override
	public Object getObject(String strKey) {
		return mapMemory.get(strKey);
	}

}
