/*
 * Holds the current request and response in two per-thread slots, so code running during a request
 * can fetch them without parameters; a getter returns null on a thread where its setter never ran,
 * and a value stays on that thread until it is replaced.
 */
package cn.braravik.toolkit.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 保存当前线程的request和response，由SetHttpServlet过滤器放入
 */
public class OperateHttpServlet {

	private static ThreadLocal<HttpServletRequest> requestLocal = new ThreadLocal<HttpServletRequest>();
	private static ThreadLocal<HttpServletResponse> responseLocal = new ThreadLocal<HttpServletResponse>();

	public static HttpServletRequest getRequest() {
		return requestLocal.get();
	}

	public static void setRequest(HttpServletRequest request) {
		requestLocal.set(request);
	}

	public static HttpServletResponse getResponse() {
		return responseLocal.get();
	}

	public static void setResponse(HttpServletResponse response) {
		responseLocal.set(response);
	}

}
