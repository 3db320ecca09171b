/*
 * Passes every setObject, delData and getObject call unchanged to the MemoryService set through
 * setMemoryService, so that service must be set before any call; getObject returns whatever the
 * service returns.
 */
package cn.braravik.toolkit.utilinterface.impl;

import cn.braravik.toolkit.memoryservice.MemoryService;
import cn.braravik.toolkit.utilinterface.DataStorage;

/**
 * 实现类
 *
 */
public class DataStorageImpl implements DataStorage {

	private MemoryService memoryService;

	public MemoryService getMemoryService() {
		return memoryService;
	}

	public void setMemoryService(MemoryService memoryService) {
		this.memoryService = memoryService;
	}

	@Override
	public void setObject(String path, Object obj) {
		memoryService.setObject(path, obj);
	}

	@Override
	public void delData(String key) {
		memoryService.delData(key);
	}

	@Override
	public Object getObject(String key) {
		return memoryService.getObject(key);
	}

}
