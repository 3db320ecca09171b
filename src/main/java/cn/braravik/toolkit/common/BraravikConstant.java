/*
 * Holds shared static settings: an expiry value for user data in Redis, Redis key prefixes, an
 * application name and an uploader temp directory; the expiry and the application name are mutable
 * statics.
 */
package cn.braravik.toolkit.common;

public class BraravikConstant {
	/**
	 * 用户信息在redis中过期的时间
	 */
	public static int REDIS_USERINFO_EXPIRE_TIME=1800;
	/**
	 * 用户信息在redis中的前缀
	 */
	public static final String REDIS_BRARAVIK_USER_PREFIX = "fulonguser_";
	/**
	 * 拦截器信息在redis中的前缀
	 */
	public static final String REDIS_BRARAVIK_INTERCEPTOR_PREFIX = "fulonginterceptor_";
	
	/**
	 * 应用名
	 */
	public static String appname;
	
	/**
	 * uploader组件临时目录
	 */
	public static final String UPLOADER_DIR = "/braravik_uploader_temp";
}
