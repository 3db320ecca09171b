package cn.braravik.toolkit.authoritycontrol;

import cn.braravik.toolkit.util.OperateXml;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Reads the rule file into a SysAuth. The root holds appname, loginurl, defaultauthorityfilter,
 * error, session, regexp and auth. auth holds roles, each with code, allow and forbid (each with
 * querys/query and actions/action) and other.
 */
public class LoadAuthritylist {


	/**
	 * Every element listed above is required: getChild returns null for a missing one, and the
	 * call made on it next throws. Values come from getText untrimmed, so " 1 " does not equal
	 * "1".
	 */
	public static SysAuth getSysAuthData(String path){
		SysAuth sa = new SysAuth();
		
		Map<String, SysAuthDetail> sarmap = new HashMap<String, SysAuthDetail>();
		
		Document doc = OperateXml.readFileToDocument(path);
		Element rootElement = doc.getRootElement();
		Object appnameChild = rootElement.getChild("appname");
		Element appnameElement = (Element)appnameChild;
		String appname = appnameElement.getText();
		sa.setAppname(appname);
		
		Object loginUrlChild = rootElement.getChild("loginurl");
		Element loginUrlElement = (Element)loginUrlChild;
		String loginUrl = loginUrlElement.getText();
		sa.setLoginUrl(loginUrl);
		
		Object defaultauthorityfilterChild = rootElement.getChild("defaultauthorityfilter");
		Element defaultauthorityfilterElement = (Element)defaultauthorityfilterChild;
		String defaultauthorityfilter = defaultauthorityfilterElement.getText();
		sa.setDefaultauthorityfilter(defaultauthorityfilter);
		
		Object errorChild = rootElement.getChild("error");
		Element errorElement = (Element)errorChild;
		String error = errorElement.getText();
		sa.setError(error);
		
		Object sessionChild = rootElement.getChild("session");
		Element sessionElement = (Element)sessionChild;
		String session = sessionElement.getText();
		sa.setSession(session);
		
		Object regexpChild = rootElement.getChild("regexp");
		Element regexpElement = (Element)regexpChild;
		String regexp = regexpElement.getText();
		sa.setRegexp(regexp);
		
		Object authChild = rootElement.getChild("auth");
		Element authElement = (Element)authChild;
		
		List rolesList = authElement.getChildren("roles");
		for (int i = 0; i < rolesList.size(); i++) {
			SysAuthDetail sar = new SysAuthDetail();
			Object role =  rolesList.get(i);
			Element roleElement = (Element)role;
			
			Object codeChild = roleElement.getChild("code");
			Element codeElement = (Element)codeChild;
			String code = codeElement.getText();
			sar.setCode(code);
			
			Object allowChild = roleElement.getChild("allow");
			Element allowElement = (Element)allowChild;
			
			Object allowqueryChild = allowElement.getChild("querys");
			Element allowqueryElement = (Element)allowqueryChild;
			List<String> allowquerysList = OperateXml.getChildList(allowqueryElement.getChildren("query"));
			sar.setAllowquerys(allowquerysList);
			
			Object allowactionChild = allowElement.getChild("actions");
			Element allowactionElement = (Element)allowactionChild;
			List<String> allowactionsList = OperateXml.getChildList(allowactionElement.getChildren("action"));
			sar.setAllowactions(allowactionsList);
			
			Object forbidChild = roleElement.getChild("forbid");
			Element forbidElement = (Element)forbidChild;
			Object forbidqueryChild = forbidElement.getChild("querys");
			Element forbidqueryElement = (Element)forbidqueryChild;
			List<String> forbidquerysList = OperateXml.getChildList(forbidqueryElement.getChildren("query"));
			sar.setForbidquerys(forbidquerysList);
			
			Object forbidactionChild = forbidElement.getChild("actions");
			Element forbidactionElement = (Element)forbidactionChild;
			List<String> forbidactionsList = OperateXml.getChildList(forbidactionElement.getChildren("action"));
			sar.setForbidactions(forbidactionsList);

			Object otherChild = roleElement.getChild("other");
			Element otherElement = (Element)otherChild;
			String other = otherElement.getText();
			sar.setOther(other);
			// Roles are keyed by code; a repeated code replaces the earlier role.
			sarmap.put(sar.getCode(), sar);
		}
		sa.setAuth(sarmap);
		return sa;
	}
}
