package cn.braravik.toolkit.utilinterface;

/**
 * 对外提供统一接口
 *
 */
public interface DataStorage {
	
	/**
	 * 存储指定数据
	 * @param path:存储路径
	 * @param obj:存储数据
	 */
	void setObject(String path,Object obj);
	
	/**
	 * 删除指定数据
	 * @param key:路径key
	 */
	void delData(String key);
	
	/**
	 * 获取指定数据
	 * @param key:路径key
	 * @return
	 */
	Object getObject(String key);
}
