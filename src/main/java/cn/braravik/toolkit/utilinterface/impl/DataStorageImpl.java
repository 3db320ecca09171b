package cn.braravik.toolkit.utilinterface.impl;

import cn.braravik.toolkit.utilinterface.DataStorage;

/**
 * 实现类
 *
 */
public class DataStorageImpl implements DataStorage {

	@Override
	public void setObject(String path, Object objecti) {

	}

	@Override
	public void delData(String key) {

	}

	@Override
	public Object getObject(String key) {
		return null;
	}

}
