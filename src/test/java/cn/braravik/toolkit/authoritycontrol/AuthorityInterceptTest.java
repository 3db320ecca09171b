/*
 * Checks the authority filter end to end through WebApp: a role is placed in the session under
 * rolecode, the request runs through the filter chain, and the test looks for either a 301
 * redirect or a pass to the servlet. The rules object is read from MemoryService under KEY, and
 * some tests change its fields in place to flip a switch before the next request. start builds a
 * new WebApp before each test.
 */
package cn.braravik.toolkit.authoritycontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.braravik.toolkit.WebApp;
import cn.braravik.toolkit.common.BraravikConstant;
import cn.braravik.toolkit.memoryservice.MemoryService;
import cn.braravik.toolkit.util.OperateHttpServlet;

import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class AuthorityInterceptTest {

	/**
	 * Cache key of the rules object; the tests rely on getting the very instance the filter reads,
	 * so its setters take effect on the next request.
	 */
	private static final String KEY = "fulonginterceptor_toolkit";
	private WebApp app;
	private MemoryService memoryService;

	@Before
	public void start() throws Exception {
		app = new WebApp();
		memoryService = (MemoryService) app.spring.getBean("memoryService");
	}

	/**
	 * A null role leaves rolecode out of the session, which is the not-logged-in case; a null code
	 * sends no code parameter.
	 */
	private MockHttpServletResponse get(String role, String path, String code) throws Exception {
		MockHttpServletRequest request = app.request("GET", path);
		if (role != null) {
			request.getSession().setAttribute("rolecode", role);
		}
		if (code != null) {
			request.addParameter("code", code);
		}
		return app.perform(request);
	}

	/** 301 to the given URL when refused; a passed request reaches the dispatcher. */
	private void assertRedirect(String location, MockHttpServletResponse response) {
		assertEquals(301, response.getStatus());
		assertEquals(location, response.getHeader("Location"));
	}

	private void assertPassed(MockHttpServletResponse response) {
		// Passing only means the filter did not redirect; whatever status the servlet then sets is
		// accepted.
		assertTrue("status " + response.getStatus(), response.getStatus() != 301);
		assertNull(response.getHeader("Location"));
	}

	@Test
	public void rulesAreCachedAtStartUp() {
		SysAuth rules = (SysAuth) memoryService.getObject(KEY);
		assertEquals("toolkit", BraravikConstant.appname);
		assertEquals("rolecode", rules.getSession());
		// user forbids only /user/delete, and the fallback role no has other set to 0.
		assertEquals("[/user/delete]", rules.getAuth().get("user").getForbidactions().toString());
		assertEquals("0", rules.getAuth().get("no").getOther());
	}

	@Test
	public void noRoleGoesToLoginWithUrlsFilledIn() throws Exception {
		MockHttpServletRequest request = app.request("GET", "/user/list");
		request.setQueryString("a=1&b=2");
		MockHttpServletResponse response = app.perform(request);
		assertRedirect("/login?service=" + URLEncoder.encode("http://localhost:80/user/list?a=1&b=2", "UTF-8")
				+ "&authorityfilter=" + URLEncoder.encode("http://localhost:80/authorityfilter", "UTF-8"), response);
		assertEquals("no-cache", response.getHeader("Cache-Control"));
		// /uploadercheckfile passes even without a role, so it is exempt from the login check.
		assertPassed(get(null, "/uploadercheckfile", null));
	}

	@Test
	public void requestAndResponseAreHandedToTheThread() throws Exception {
		MockHttpServletRequest request = app.request("GET", "/uploadercheckfile");
		MockHttpServletResponse response = app.perform(request);
		// The checks run after perform returns, so the filter's bindings are still on this thread
		// once the request is over.
		assertSame(request, OperateHttpServlet.getRequest());
		assertSame(response, OperateHttpServlet.getResponse());
	}

	@Test
	public void forbidBeatsAllowAndUnknownRolesUseNo() throws Exception {
		// user reaches list.action but is refused delete.action, so forbidactions wins over
		// allowed patterns; boss has no rules of its own and falls back to no, which refuses
		// /user/list and still lets the exempt path pass.
		assertPassed(get("user", "/user/list.action", null));
		assertRedirect("/error", get("user", "/user/delete.action", null));
		assertRedirect("/error", get("boss", "/user/list", null));
		assertPassed(get("boss", "/uploadercheckfile", null));
	}

	@Test
	public void regexpSwitch() throws Exception {
		// With regexp on, /user/edit passes for user; setting it to 0 on the cached object turns
		// pattern matching off, and the same request is then refused.
		assertPassed(get("user", "/user/edit", null));
		((SysAuth) memoryService.getObject(KEY)).setRegexp("0");
		assertRedirect("/error", get("user", "/user/edit", null));
	}

	@Test
	public void showCodesAndTheRoleDefault() throws Exception {
		// For show.action the code parameter is checked: notice passes, salary and weather are
		// refused while other has its default, and the same code does not open list.action. With
		// other set to 1, unlisted codes such as weather pass while salary stays refused.
		assertPassed(get("user", "/news/show.action", "notice"));
		assertRedirect("/error", get("user", "/news/show.action", "salary"));
		assertRedirect("/error", get("user", "/news/show.action", "weather"));
		assertRedirect("/error", get("user", "/news/list.action", "notice"));
		((SysAuth) memoryService.getObject(KEY)).getAuth().get("user").setOther("1");
		assertPassed(get("user", "/news/show.action", "weather"));
		assertRedirect("/error", get("user", "/news/show.action", "salary"));
	}

	@Test
	public void rulesAreReloadedOnACacheMiss() throws Exception {
		// After the cache entry is deleted the next request is still judged by the rules, and the
		// object is back in the cache, so the filter reloads on a miss.
		memoryService.delData(KEY);
		assertRedirect("/error", get("user", "/user/delete", null));
		assertTrue(memoryService.getObject(KEY) instanceof SysAuth);
	}
}
