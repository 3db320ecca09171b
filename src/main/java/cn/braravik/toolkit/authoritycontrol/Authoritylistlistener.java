package cn.braravik.toolkit.authoritycontrol;

import cn.braravik.toolkit.common.BraravikConstant;
import cn.braravik.toolkit.memoryservice.MemoryService;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Authoritylistlistener 权限控制配置读取监听器
 */

public class Authoritylistlistener implements ServletContextListener {

	public void contextDestroyed(ServletContextEvent arg0) {
	}

	/**
	 * Loads the rules once at startup and caches them under "fulonginterceptor_" plus appname.
	 * BraravikConstant.appname is set too, so the filter builds the same key.
	 * getRequiredWebApplicationContext throws if Spring has not started.
	 */
	public void contextInitialized(ServletContextEvent se) {

		String path = se.getServletContext().getRealPath(
				se.getServletContext().getInitParameter(
						"fulongauthorityitem"));
		SysAuth sa = LoadAuthritylist.getSysAuthData(path);
		
		WebApplicationContext wac = WebApplicationContextUtils.getRequiredWebApplicationContext(se.getServletContext());
		MemoryService memoryService = (MemoryService)wac.getBean("memoryService");
		
		BraravikConstant.appname=sa.getAppname();
		memoryService.setObject(BraravikConstant.REDIS_BRARAVIK_INTERCEPTOR_PREFIX+sa.getAppname(), sa);
	}

}
