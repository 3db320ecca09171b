/*
 * Exercises the in-process MemoryService, directly and through the DataStorage bean, and
 * RedisServiceImpl against the Redis server the Spring context is configured for. One WebApp is
 * built for the whole class, so state outlives a single test and each test deletes the keys it
 * writes.
 */
package cn.braravik.toolkit.memoryservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.braravik.toolkit.WebApp;
import cn.braravik.toolkit.memoryservice.redis.service.impl.RedisServiceImpl;
import cn.braravik.toolkit.utilinterface.DataStorage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class MemoryServicesTest {

	private static WebApp app;

	@BeforeClass
	public static void start() throws Exception {
		app = new WebApp();
	}

	@Test
	public void inProcessStoreThroughDataStorage() {
		MemoryService memory = (MemoryService) app.spring.getBean("memoryService");
		DataStorage storage = (DataStorage) app.spring.getBean("dataStorage");
		// A value written through DataStorage is read back through MemoryService and disappears
		// after delData, so both beans use the same store.
		storage.setObject("ds_key", Arrays.asList(1, 2));
		assertEquals(Arrays.asList(1, 2), memory.getObject("ds_key"));
		assertEquals(Arrays.asList(1, 2), storage.getObject("ds_key"));
		storage.delData("ds_key");
		assertNull(memory.getObject("ds_key"));
	}

	@Test
	public void inProcessStoreKeepsConcurrentWrites() throws Exception {
		final MemoryService memory = (MemoryService) app.spring.getBean("memoryService");
		// Four threads each write 20000 distinct keys, prefixed mt0_ to mt3_, 80000 in all; a
		// store that loses entries under concurrent puts fails the reads below.
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			final String prefix = "mt" + t + "_";
			threads[t] = new Thread() {
				@Override
				public void run() {
					for (int i = 0; i < 20000; i++) {
						memory.setObject(prefix + i, i);
					}
				}
			};
			threads[t].start();
		}
		// join before reading makes each thread's writes visible here; the keys are removed
		// afterwards so the shared store does not keep 80000 entries.
		for (int t = 0; t < threads.length; t++) {
			threads[t].join();
			for (int i = 0; i < 20000; i++) {
				assertEquals(i, memory.getObject("mt" + t + "_" + i));
				memory.delData("mt" + t + "_" + i);
			}
		}
	}

	@Test
	public void redisStringsAndObjects() {
		RedisServiceImpl redis = (RedisServiceImpl) app.spring.getBean("redisService");
		// The third argument is a lifetime in seconds: set to 100, the remaining TTL must still be
		// above 90 allowing for elapsed time.
		redis.setMap("rs_text", "值", 100);
		assertEquals("值", redis.getMap("rs_text"));
		assertTrue(redis.getRedistemplate().getExpire("rs_text") > 90);
		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put("a", 1);
		redis.setObject("rs_obj", map);
		assertEquals(map, redis.getObject("rs_obj"));
		// A TTL of -1 means the key has no expiry, so setObject without a time sets none; expire
		// then gives it 50 seconds.
		assertEquals(-1L, (long) redis.getRedistemplate().getExpire("rs_obj"));
		redis.expire("rs_obj", 50);
		assertTrue(redis.getRedistemplate().getExpire("rs_obj") > 40);
		redis.delData("rs_obj");
		assertFalse(redis.exists("rs_obj"));
		// Once the key is deleted, exists is false and getObject answers null instead of throwing.
		assertNull(redis.getObject("rs_obj"));
		redis.setObject("rs_obj", "x", 30);
		assertTrue(redis.getRedistemplate().getExpire("rs_obj") > 20);
		redis.delData("rs_text");
		redis.delData("rs_obj");
	}

	@Test
	public void redisLists() {
		RedisServiceImpl redis = (RedisServiceImpl) app.spring.getBean("redisService");
		redis.delData("rs_list");
		// Trace: right pushes give a,b, then a,b,b with a 100-second expiry; left-pushing y then z
		// gives z,y,a,b,b; left-pushing b gives b,z,y,a,b,b. Removing two b's from the head takes
		// the first and fifth, leaving z,y,a,b.
		redis.pushList("rs_list", Arrays.asList("a", "b"));
		redis.pushList("rs_list", "b", 100);
		redis.leftPushList("rs_list", Arrays.asList("y", "z"));
		redis.leftPushList("rs_list", "b");
		assertEquals(Arrays.asList("b", "z", "y", "a", "b", "b"), redis.getListRange("rs_list", 0, -1));
		assertTrue(redis.getRedistemplate().getExpire("rs_list") > 90);
		assertEquals(2L, redis.listRemove("rs_list", 2, "b"));
		assertEquals(Arrays.asList("z", "y"), redis.getListRange("rs_list", 0, 1));
		redis.delData("rs_list");
	}
}
