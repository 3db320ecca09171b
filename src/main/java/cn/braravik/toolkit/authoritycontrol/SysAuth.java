/*
 * Serializable holder for the whole rule set, stored in the MemoryService cache and read by the
 * filter on each request.
 */
package cn.braravik.toolkit.authoritycontrol;

import java.io.Serializable;
import java.util.Map;

/**
 * SysAuth 权限控制
 */

public class SysAuth implements Serializable {

	private static final long serialVersionUID = -7108594599067642308L;
	private String appname;
	/**
	 * May contain ${defaultauthorityfilter} and ${currenturl}, which the filter replaces with
	 * URL-encoded values before redirecting anonymous users here.
	 */
	private String loginUrl;
    private String defaultauthorityfilter;//用于默认验权过滤器,在配置文件中放置${defaultauthorityfilter}
	/**
	 * Redirect target for requests denied to a role taken from the session.
	 */
	private String error;
	/**
	 * Name of the session attribute that holds the current role code.
	 */
	private String session;
	/**
	 * When "1", action rules are also tried as regular expressions before the exact match.
	 */
	private String regexp;
	
	/**
	 * Maps each role code to its rules; the "no" entry serves anonymous users and unknown codes.
	 */
	private Map<String,SysAuthDetail> auth;

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	

	public String getRegexp() {
		return regexp;
	}

	public void setRegexp(String regexp) {
		this.regexp = regexp;
	}

	public Map<String, SysAuthDetail> getAuth() {
		return auth;
	}

	public void setAuth(Map<String, SysAuthDetail> auth) {
		this.auth = auth;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public String getDefaultauthorityfilter() {
		return defaultauthorityfilter;
	}

	public void setDefaultauthorityfilter(String defaultauthorityfilter) {
		this.defaultauthorityfilter = defaultauthorityfilter;
	}

	


}
