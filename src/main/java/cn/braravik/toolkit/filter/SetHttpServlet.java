/*
 * A servlet filter that passes each request and response to OperateHttpServlet's static setters
 * and only then continues down the chain. As a result, they are stored before any later filter or
 * servlet in the chain runs.
 */
package cn.braravik.toolkit.filter;

import cn.braravik.toolkit.util.OperateHttpServlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SetHttpServlet implements Filter {

  public void destroy() {
  }

  public void doFilter(ServletRequest request, ServletResponse response,
		  FilterChain chain) throws IOException, ServletException {
	  // The casts assume an HTTP container; a non-HTTP request would throw ClassCastException
	  // here.
	  OperateHttpServlet.setRequest((HttpServletRequest)request);
	  OperateHttpServlet.setResponse((HttpServletResponse)response);
	  chain.doFilter(request,response);
  }
  public void init(FilterConfig filterConfig) throws ServletException {
  }
}
