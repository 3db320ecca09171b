/*
 * Permissions for one role code, filled by LoadAuthritylist and consulted by the filter with
 * forbid rules before allow rules.
 */
package cn.braravik.toolkit.authoritycontrol;

import java.io.Serializable;
import java.util.List;

/**
 * SysAuthDetail 一个角色/状态的权限配置表
 */

public class SysAuthDetail implements Serializable {
	private static final long serialVersionUID = -7319752761764870400L;
	private String code;
	/**
	 * Values of the code parameter on a show.action request that let it pass; compared exactly.
	 */
	private List<String> allowquerys;
	/**
	 * Paths without extension, e.g. "/user/list", matched exactly or, when regexp is "1", also as
	 * patterns.
	 */
	private List<String> allowactions;
	/**
	 * Show codes that cause a redirect; they are checked before any allow rule.
	 */
	private List<String> forbidquerys;
	private List<String> forbidactions;
	/**
	 * "1" in any case lets a request that no rule matched pass; any other value redirects it.
	 */
	private String other;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public List<String> getAllowquerys() {
		return allowquerys;
	}

	public void setAllowquerys(List<String> allowquerys) {
		this.allowquerys = allowquerys;
	}

	public List<String> getAllowactions() {
		return allowactions;
	}

	public void setAllowactions(List<String> allowactions) {
		this.allowactions = allowactions;
	}

	public List<String> getForbidquerys() {
		return forbidquerys;
	}

	public void setForbidquerys(List<String> forbidquerys) {
		this.forbidquerys = forbidquerys;
	}

	public List<String> getForbidactions() {
		return forbidactions;
	}

	public void setForbidactions(List<String> forbidactions) {
		this.forbidactions = forbidactions;
	}

	public String getOther() {
		return other;
	}

	public void setOther(String other) {
		this.other = other;
	}

	@Override
	public String toString() {
		return "SysroleAuthRole [code=" + code + ", allowquerys=" + allowquerys
				+ ", allowactions=" + allowactions + ", forbidquerys="
				+ forbidquerys + ", forbidactions=" + forbidactions + ", other="
				+ other + "]";
	}

	

}
