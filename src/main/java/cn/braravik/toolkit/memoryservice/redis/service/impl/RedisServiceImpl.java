/*
 * Implements the cache contract by passing every call to a RedisTemplate, which must be injected
 * through the setter before any other method is used. Value writes go through opsForValue. List
 * writes add one element per command, at the tail or the head. The timed overloads write first and
 * then set the expiry on the whole key, so the timeout also restarts for elements that were
 * already in the list.
 */
package cn.braravik.toolkit.memoryservice.redis.service.impl;

import cn.braravik.toolkit.memoryservice.redis.service.RedisService;
import cn.braravik.toolkit.utilinterface.DataStorage;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;

public class RedisServiceImpl implements RedisService,DataStorage{

	/**
	 * Null until setRedistemplate is called; until then every cache method throws
	 * NullPointerException.
	 */
	private RedisTemplate redistemplate;

	public RedisTemplate getRedistemplate() {
		return redistemplate;
	}

	public void setRedistemplate(RedisTemplate redistemplate) {
		this.redistemplate = redistemplate;
	}

	@Override
	public void setMap(String filedName, String data){
		redistemplate.opsForValue().set(filedName, data);
	}
	
	@Override
	public void setMap(String filedName, String data,int second){
		redistemplate.opsForValue().set(filedName, data, second, TimeUnit.SECONDS);
	}

	@Override
	public void pushList(String filedName, List<String> data) {
		for(int i=0;i<data.size();i++){
			redistemplate
					.opsForList()
					.rightPush(filedName, data.get(i));
		}
	}
	
	@Override
	public void pushList(String filedName, List<String> data,int second) {
		for(int i=0;i<data.size();i++){
			redistemplate
					.opsForList()
					.rightPush(filedName, data.get(i));
		}
		// The expiry is set only after all pushes. Because these are separate commands, elements
		// stay without a timeout until this line runs.
		redistemplate.expire(filedName, second, TimeUnit.SECONDS);/*设置数据的缓存时间*/
	}
	
	@Override
	public void pushList(String filedName, String data) {
		redistemplate
				.opsForList()
				.rightPush(filedName, data);
	}
	
	@Override
	public void pushList(String filedName, String data,int second) {
		redistemplate
				.opsForList()
				.rightPush(filedName, data);
		redistemplate.expire(filedName, second, TimeUnit.SECONDS);/*设置数据的缓存时间*/
	}

	@Override
	public void setObject(String filedName, Object obj) {
		redistemplate.opsForValue().set(filedName, obj);
	}

	public void setObject(String filedName, Object obj, int second) {
		// Set and expire are two commands, so the value has no timeout until the second one
		// completes.
		redistemplate.opsForValue().set(filedName, obj);
		redistemplate.expire(filedName, second, TimeUnit.SECONDS);/*设置数据的缓存时间*/
	}
	
	@Override
	public String getMap(String key) {
		// A value stored through setObject that is not a String makes the cast below throw
		// ClassCastException. A missing key returns null.
		Object obj = redistemplate.opsForValue().get(key);
		if(obj != null){
			return (String) obj;
		}else{
			return null;
		}
	}
	
	@Override
	public Object getObject(String key) {
		return redistemplate.opsForValue().get(key);
	}
	
	@Override
	public void delData(String key) {
		redistemplate.delete(key);
	}
	
	@Override
	public void expire(String key,int second) {
		// A missing key is skipped, so this call never creates anything.
		if(redistemplate.hasKey(key)){
			redistemplate.expire(key, second, TimeUnit.SECONDS);/*设置数据的缓存时间*/
		}
	}
	
	@Override
	public boolean exists(String key) {
		return redistemplate.hasKey(key);
	}

	@Override
	public void leftPushList(String key, List<String> data) {
		// Each element goes onto the head, so the stored order is reversed: pushing [a, b, c]
		// leaves c, b, a at the front.
		for (int i = 0; i < data.size(); i++) {
			redistemplate.opsForList().leftPush(key, data.get(i));
		}
	}

	@Override
	public void leftPushList(String key, List<String> data, int second) {
		for (int i = 0; i < data.size(); i++) {
			redistemplate.opsForList().leftPush(key, data.get(i));
		}
		redistemplate.expire(key, second, TimeUnit.SECONDS);
	}

	@Override
	public void leftPushList(String key, String data) {
		redistemplate.opsForList().leftPush(key, data);
	}

	@Override
	public void leftPushList(String key, String data, int second) {
		redistemplate.opsForList().leftPush(key, data);
		redistemplate.expire(key, second, TimeUnit.SECONDS);
	}

	@Override
	public List getListRange(String key,long start,long end) {
		return redistemplate.opsForList().range(key, start, end);
	}

	@Override
	public long listRemove(String key, long count, Object obj) {
		// Redis LREM semantics: a positive count removes matches from the head, a negative count
		// removes them from the tail, and 0 removes every match.
		return redistemplate.opsForList().remove(key, count, obj);
	}


	
}
