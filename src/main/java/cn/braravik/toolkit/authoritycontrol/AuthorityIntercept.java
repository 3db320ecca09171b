/*
 * Servlet filter that either passes each request down the chain or answers with a 301 redirect,
 * using role rules held in a MemoryService cache. doFilter strips the extension from the request
 * path and fetches the SysAuth rules, reloading the XML file through LoadAuthritylist on a cache
 * miss. It then reads the role code from the session and picks that role's SysAuthDetail. Rules
 * are tried in a fixed order: forbidden actions, forbidden show codes, allowed actions, allowed
 * show codes, then the role's default. The memoryService field comes from the setter or from init,
 * so it must be set before doFilter runs.
 */
package cn.braravik.toolkit.authoritycontrol;

import cn.braravik.toolkit.common.BraravikConstant;
import cn.braravik.toolkit.memoryservice.MemoryService;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 权限拦截器
 */

public class AuthorityIntercept implements Filter {
	/**
	 * Set by the setter or by init; doFilter only reads it.
	 */
	private MemoryService memoryService;
	
	public MemoryService getMemoryService() {
		return memoryService;
	}

	public void setMemoryService(MemoryService memoryService) {
		this.memoryService = memoryService;
	}
	private static Logger logger = Logger.getLogger(AuthorityIntercept.class);
	public void destroy() {

	}

	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		String requestPath = request.getServletPath()
				+ (request.getPathInfo() == null ? "" : request.getPathInfo());
		// The whole path is kept unless the last dot comes after the last slash, e.g. "/a.b/c" is
		// kept whole because its dot (index 2) precedes the slash (index 4).
		int postfixPosition = requestPath.length();
		if (requestPath.lastIndexOf(".") > requestPath.lastIndexOf("/")) {
			postfixPosition = requestPath.lastIndexOf(".");
		}
		// Drops the last segment's extension, e.g. "/user/list.action" becomes "/user/list";
		// action rules are compared against this form.
		String intercepturl = requestPath.substring(0, postfixPosition);
		// showflag is true only when the last path segment is exactly "show.action" and a
		// non-empty code parameter is present; only then are the query lists checked against that
		// code.
		boolean showflag = false;
		String showcode = request.getParameter("code");
		if ("show.action".equals(requestPath.substring(requestPath.lastIndexOf("/")+1))) {
			if (!(showcode == null || "".equals(showcode))) {
				showflag = true;
			}
		}
		logger.debug("进行AuthorityIntercept拦截管理");

		// The cache key uses BraravikConstant.appname. On a miss the rule file is read again and
		// appname is reset from it, so later lookups use the file's name.
		SysAuth sysAuth =(SysAuth) this.memoryService
					.getObject(BraravikConstant.REDIS_BRARAVIK_INTERCEPTOR_PREFIX+BraravikConstant.appname);
		if (sysAuth == null) {
			String path = request.getSession().getServletContext().getRealPath(
					request.getSession().getServletContext().getInitParameter(
							"fulongauthorityitem"));
			SysAuth sa = LoadAuthritylist.getSysAuthData(path);
			BraravikConstant.appname=sa.getAppname();
			this.memoryService.setObject(BraravikConstant.REDIS_BRARAVIK_INTERCEPTOR_PREFIX+sa.getAppname(),
					sa);
			sysAuth =sa;
		}
		//如果sysAuth中还是没有数据，则记录错误并返回
		if(sysAuth==null){
			logger.error("权限拦截器配置文件出错，请检查");
			return;
		}
		// The session attribute name comes from the rule file; a missing or empty value is treated
		// as the anonymous role "no".
		String rolecode = (String) request.getSession().getAttribute(
				sysAuth.getSession());
		String errorurl = sysAuth.getError();
		
		// Anonymous users go to the login URL instead of the error URL. A placeholder is replaced
		// only when indexOf is greater than 0, i.e. not at the very start; inserted URLs are UTF-8
		// URL-encoded so they can sit inside a query string.
		if (rolecode == null || "".equals(rolecode)) {
			rolecode = "no";
			errorurl = sysAuth.getLoginUrl();
			if(errorurl.indexOf("${defaultauthorityfilter}")>0){
				String serverurl = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
				String url = sysAuth.getDefaultauthorityfilter();
				url = url.replace("${serverurl}", serverurl);
				url = URLEncoder.encode(url,"UTF-8");
				errorurl = errorurl.replace("${defaultauthorityfilter}", url);
			}
			if(errorurl.indexOf("${currenturl}")>0){
				// The full address of this request, query string included, is what ${currenturl}
				// receives.
				String url = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getRequestURI() +(request.getQueryString()==null?"":("?"+request.getQueryString()));
				url = URLEncoder.encode(url,"UTF-8");
				errorurl = errorurl.replace("${currenturl}", url);
			}
		}
		// A role code with no entry falls back to the "no" rules, so an unknown role gets the
		// anonymous permissions.
		SysAuthDetail sad =sysAuth.getAuth().get(rolecode);
		
		if(sad==null){
			logger.error("权限拦截器配置详情不存在  code为： "+rolecode+"，请检查");
			sad = sysAuth.getAuth().get("no");
		}
		List<String> allowquerys =sad.getAllowquerys();
		List<String> allowactions =sad.getAllowactions();
		List<String> forbidquerys =sad.getForbidquerys();
		List<String> forbidactions =sad.getForbidactions();
		// Forbid rules run before allow rules, so a path in both lists is redirected. With regexp
		// "1" each non-empty entry is searched anywhere in intercepturl (find, not a full match),
		// so "/admin" also hits "/user/admin/list"; the exact-match check after the loop runs in
		// both modes.
		if(forbidactions!=null&&forbidactions.size()>0){
			if("1".equals(sysAuth.getRegexp())){
				for (String string : forbidactions) {
					if(string==null||"".equals(string)) continue;
					Pattern p = Pattern.compile(string);
		            Matcher matcher = p.matcher(intercepturl);
						if (matcher.find()) {
							logger.debug("该请求不允许访问"+intercepturl+"   将跳转至error地址");
							response.setHeader("Pragma", "No-cache");
							response.setHeader("Cache-Control", "no-cache");
							response.setDateHeader("Expires", 0);
							response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
							response.setHeader("Location", errorurl);
							return;
						} 
				}
			}
				if(forbidactions.contains(intercepturl)){
						logger.debug("该请求不允许访问"+intercepturl+"   将跳转至error地址");
						response.setHeader("Pragma", "No-cache");
						response.setHeader("Cache-Control", "no-cache");
						response.setDateHeader("Expires", 0);
						response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
						response.setHeader("Location", errorurl);
						return;
					}
				}
		// Show codes are compared exactly, never as patterns, whatever regexp holds.
		if(showflag&&forbidquerys!=null&&forbidquerys.size()>0){
				if(forbidquerys.contains(showcode)){
						logger.debug("该请求不允许访问"+intercepturl+"   将跳转至error地址");
						response.setHeader("Pragma", "No-cache");
						response.setHeader("Cache-Control", "no-cache");
						response.setDateHeader("Expires", 0);
						response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
						response.setHeader("Location", errorurl);
						return;
					}
		}
		
		// Allow rules mirror the forbid rules: pattern search when regexp is "1", then an exact
		// match; the first hit passes the request on and ends the method.
		if(allowactions!=null&&allowactions.size()>0){
			if("1".equals(sysAuth.getRegexp())){
				for (String string : allowactions) {
					if(string==null||"".equals(string)) continue;
					Pattern p = Pattern.compile(string);
		            Matcher matcher = p.matcher(intercepturl);
						if (matcher.find()) {
							logger.debug("该请求允许访问"+intercepturl);
							chain.doFilter(request, response);
							return;
						} 
				}
			}
				if(allowactions.contains(intercepturl)){
						logger.debug("该请求允许访问"+intercepturl);
						chain.doFilter(request, response);
						return;
					}
		
		}
		if(showflag&&allowquerys!=null&&allowquerys.size()>0){
				if(allowquerys.contains(showcode)){
					logger.debug("该请求允许访问"+intercepturl);
					chain.doFilter(request, response);
					return;
				}
		}
		// A request that no rule matched passes only when the role's other value is "1" in any
		// case; otherwise it is redirected to errorurl.
		if("1".equalsIgnoreCase(sad.getOther())){
			logger.debug("该请求未配置，默认为允许访问"+intercepturl);
			chain.doFilter(servletRequest, servletResponse);
			return;
		}
		logger.debug("该请求未配置，默认为禁止访问"+intercepturl);
		response.setHeader("Pragma", "No-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setDateHeader("Expires", 0);
		response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
		response.setHeader("Location", errorurl);
	}

	/**
	 * The Spring lookup runs only when no MemoryService was injected and needs the Spring web
	 * context to be in the ServletContext already.
	 */
	public void init(FilterConfig config) throws ServletException {
		if(this.memoryService==null){
			ServletContext context = config.getServletContext();
			 ApplicationContext ac = WebApplicationContextUtils.getWebApplicationContext(context);
			 this.memoryService = (MemoryService)ac.getBean("memoryService");
		}
	}

}
