/*
 * Declares a key-based cache contract on top of MemoryService: string and object values, lists
 * grown from either end, and deletion, expiry and existence checks on keys. Each write method has
 * an overload taking a number of seconds, after which the whole key expires. Reads return the
 * stored value, or a slice of a stored list, by key.
 */
package cn.braravik.toolkit.memoryservice.redis.service;

import cn.braravik.toolkit.memoryservice.MemoryService;

import java.util.List;

public interface RedisService extends MemoryService{

	public void setMap(String filedName, String data);/*将数据放入redis*/
	public void setMap(String filedName, String data,int second);/*将数据放入redis*/
	
	public void pushList(String filedName,List<String> data);
	public void pushList(String filedName,List<String> data,int second);
	public void pushList(String filedName,String data);
	public void pushList(String filedName,String data,int second);
	
	public void leftPushList(String filedName,List<String> data);
	public void leftPushList(String filedName,List<String> data,int second);
	public void leftPushList(String filedName,String data);
	public void leftPushList(String filedName,String data,int second);
	
	public void setObject(String filedName,Object obj);
	public void setObject(String filedName,Object obj,int second);
	
	public String getMap(String key);
	
	public Object getObject(String key);

	public void delData(String key);/*删除redis中的数据*/
	public void expire(String key,int second);/*设置缓存的存在时间*/
	public boolean exists(String key);/*判断数据是否在redis中*/	
	
	/**
	 * Indices follow Redis list ranges: both ends are inclusive, and negative values count from
	 * the tail, so 0 and -1 return the whole list.
	 */
	public List getListRange(String key, long start, long end);/*返回start和end之间的元素*/

	/**
	 * Returns how many elements were removed.
	 */
	public long listRemove(String key, long count, Object obj);/*从存于 key的列表里移除前count次出现的值为 value的元素*/

	
}
