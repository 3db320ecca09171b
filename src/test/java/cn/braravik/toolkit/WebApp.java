/*
 * Builds a fresh temp copy of the webapp and replays its web.xml on mock objects, in the order a
 * container would: context params, listeners, filters, servlet. Every other method uses the
 * context, filter list and servlet that the constructor builds, so construction must succeed
 * first. perform sends a request through all filters in list order and then to the servlet.
 * bindRequest covers code that reads the request from Spring's RequestContextHolder rather than
 * from a dispatched call.
 */
package cn.braravik.toolkit;

import cn.braravik.toolkit.util.OperateXml;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.jdom.Element;
import org.jdom.Namespace;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Starts a copy of src/main/webapp as its web.xml wires it: context params, listeners, the filters
 * in mapping order (all on /*) and the servlet, on spring-test mocks.
 */
public class WebApp {
	/**
	 * Temp copy of the webapp, also the base the mock context resolves paths against; tests look
	 * for written files under it.
	 */
	public final File root;
	public final MockServletContext context;
	public final WebApplicationContext spring;
	private final List<Filter> filters = new ArrayList<Filter>();
	private final Servlet servlet;

	public WebApp() throws Exception {
		// Each instance works on its own copy, so files the tests write never reach
		// src/main/webapp or another instance.
		root = Files.createTempDirectory("webapp").toFile();
		copy(new File("src/main/webapp"), root);
		// The file: prefix makes the mock context resolve resource and real paths on the file
		// system inside the copy.
		context = new MockServletContext("file:" + root.getAbsolutePath());
		// Children are looked up in the root's namespace; a plain lookup would find nothing in a
		// web.xml that declares a namespace.
		Element app = OperateXml.readFileToDocument(root + "/WEB-INF/web.xml").getRootElement();
		Namespace ns = app.getNamespace();
		// Context params are added before any listener runs, so listeners can read them during
		// contextInitialized.
		for (Element param : children(app, "context-param")) {
			context.addInitParameter(param.getChildText("param-name", ns), param.getChildText("param-value", ns));
		}
		// Listeners start in document order; one of them must store the root WebApplicationContext
		// in the context, or the lookup below throws IllegalStateException.
		for (Element listener : children(app, "listener")) {
			((ServletContextListener) create(listener.getChildText("listener-class", ns))).contextInitialized(new ServletContextEvent(context));
		}
		spring = WebApplicationContextUtils.getRequiredWebApplicationContext(context);
		// The outer loop fixes the order: for each mapping in turn, every filter declared with
		// that name is created and initialised. url-pattern is ignored, a filter with two mappings
		// is created twice, and a mapping that names no filter adds nothing.
		for (Element mapping : children(app, "filter-mapping")) {
			for (Element filter : children(app, "filter")) {
				if (filter.getChildText("filter-name", ns).equals(mapping.getChildText("filter-name", ns))) {
					Filter f = (Filter) create(filter.getChildText("filter-class", ns));
					f.init(new MockFilterConfig(context));
					filters.add(f);
				}
			}
		}
		// Only the first servlet element is used and servlet-mapping is not read, so perform hands
		// every path to this one servlet.
		Element s = app.getChild("servlet", ns);
		MockServletConfig config = new MockServletConfig(context, s.getChildText("servlet-name", ns));
		for (Element param : children(s, "init-param")) {
			config.addInitParameter(param.getChildText("param-name", ns), param.getChildText("param-value", ns));
		}
		servlet = (Servlet) create(s.getChildText("servlet-class", ns));
		servlet.init(config);
	}

	/**
	 * The request URI and the servlet path are both the given path, with an empty context path, so
	 * code that routes on either sees the same value.
	 */
	public MockHttpServletRequest request(String method, String path) {
		MockHttpServletRequest request = new MockHttpServletRequest(context, method, path);
		request.setServletPath(path);
		return request;
	}

	/** A POST of one file field as multipart/form-data. */
	public MockHttpServletRequest multipart(String path, String data) {
		// The body holds one part named file with filename blob, between XyZ boundaries, ending
		// with --XyZ--; getBytes uses the platform charset, so non-ASCII data depends on it.
		MockHttpServletRequest request = request("POST", path);
		request.setContentType("multipart/form-data; boundary=XyZ");
		String head = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"blob\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n";
		request.setContent((head + data + "\r\n--XyZ--\r\n").getBytes());
		return request;
	}

	public MockHttpServletResponse perform(MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// A new MockFilterChain is made for each call because a mock chain can run only once; it
		// calls the filters in list order and then the servlet.
		new MockFilterChain(servlet, filters.toArray(new Filter[filters.size()])).doFilter(request, response);
		return response;
	}

	/** Binds a request to this thread, for services that read it outside a dispatched request. */
	public void bindRequest() {
		// This GET of / never passes through the filters or the servlet; it only makes a request
		// visible to RequestContextHolder on this thread.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request("GET", "/")));
	}

	/**
	 * JDOM 1 getChildren returns a raw List, hence the unchecked conversion.
	 */
	@SuppressWarnings("unchecked")
	private static List<Element> children(Element parent, String name) {
		return parent.getChildren(name, parent.getNamespace());
	}

	/**
	 * The class needs a public no-argument constructor; any reflective failure propagates and
	 * aborts the WebApp constructor.
	 */
	private static Object create(String className) throws Exception {
		return Class.forName(className).newInstance();
	}

	private static void copy(File from, File to) throws IOException {
		// listFiles returns null when from is not a readable directory, and the loop would then
		// throw; Files.copy refuses an existing target, which cannot occur in a fresh temp folder.
		for (File file : from.listFiles()) {
			File target = new File(to, file.getName());
			if (file.isDirectory()) {
				target.mkdir();
				copy(file, target);
			} else {
				Files.copy(file.toPath(), target.toPath());
			}
		}
	}
}
