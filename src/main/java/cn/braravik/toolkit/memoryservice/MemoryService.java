package cn.braravik.toolkit.memoryservice;

/**
 * String keys map to objects; a missing key reads as null.
 */
public interface MemoryService {

	/**
	 * 将值保存到内存对象中
	 * @param strKey
	 * @param obj
	 */
	public void setObject(String strKey, Object obj);
	
	/**
	 * 将内存中的这个值删除
	 * @param strKey
	 */
	public void delData(String strKey);
	
	/**
	 * 获取内存中的值
	 * @param strKey
	 * @return
	 */
	public Object getObject(String strKey);
}
