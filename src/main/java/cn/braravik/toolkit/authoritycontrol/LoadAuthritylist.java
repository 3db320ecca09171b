/*
 * Parses the authority XML file into a SysAuth. It first reads the top-level appname, loginurl,
 * defaultauthorityfilter, error, session and regexp texts, then builds one SysAuthDetail per roles
 * element under auth, keyed by its code. Both the startup listener and the filter call it, the
 * filter when the cached rules are missing.
 */
package cn.braravik.toolkit.authoritycontrol;

import cn.braravik.toolkit.util.OperateXml;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class LoadAuthritylist {


	public static SysAuth getSysAuthData(String path){
		SysAuth sa = new SysAuth();
		
		Map<String, SysAuthDetail> sarmap = new HashMap<String, SysAuthDetail>();
		
		// Every child read below must exist in the file: JDOM's getChild returns null for a
		// missing element and each result is dereferenced at once, so a missing tag ends the load
		// with an exception.
		Document doc = OperateXml.readFileToDocument(path);
		Element rootElement = doc.getRootElement();
		Element appnameElement = rootElement.getChild("appname");
		String appname = appnameElement.getText();
		sa.setAppname(appname);
		
		Element loginUrlElement = rootElement.getChild("loginurl");
		String loginUrl = loginUrlElement.getText();
		sa.setLoginUrl(loginUrl);
		
		Element defaultauthorityfilterElement = rootElement.getChild("defaultauthorityfilter");
		String defaultauthorityfilter = defaultauthorityfilterElement.getText();
		sa.setDefaultauthorityfilter(defaultauthorityfilter);
		
		Element errorElement = rootElement.getChild("error");
		String error = errorElement.getText();
		sa.setError(error);
		
		Element sessionElement = rootElement.getChild("session");
		String session = sessionElement.getText();
		sa.setSession(session);
		
		Element regexpElement = rootElement.getChild("regexp");
		String regexp = regexpElement.getText();
		sa.setRegexp(regexp);
		
		Element authElement = rootElement.getChild("auth");
		
		List rolesList = authElement.getChildren("roles");
		// Each roles element must contain code, allow and forbid (each with querys and actions)
		// and other; the query and action elements are turned into string lists by
		// OperateXml.getChildList.
		for (int i = 0; i < rolesList.size(); i++) {
			SysAuthDetail sar = new SysAuthDetail();
			Element roleElement = (Element)rolesList.get(i);
			
			Element codeElement = roleElement.getChild("code");
			String code = codeElement.getText();
			sar.setCode(code);
			
			Element allowElement = roleElement.getChild("allow");
			
			Element allowqueryElement = allowElement.getChild("querys");
			List<String> allowquerysList = OperateXml.getChildList(allowqueryElement.getChildren("query"));
			sar.setAllowquerys(allowquerysList);
			
			Element allowactionElement = allowElement.getChild("actions");
			List<String> allowactionsList = OperateXml.getChildList(allowactionElement.getChildren("action"));
			sar.setAllowactions(allowactionsList);
			
			Element forbidElement = roleElement.getChild("forbid");
			Element forbidqueryElement = forbidElement.getChild("querys");
			List<String> forbidquerysList = OperateXml.getChildList(forbidqueryElement.getChildren("query"));
			sar.setForbidquerys(forbidquerysList);
			
			Element forbidactionElement = forbidElement.getChild("actions");
			List<String> forbidactionsList = OperateXml.getChildList(forbidactionElement.getChildren("action"));
			sar.setForbidactions(forbidactionsList);

			Element otherElement = roleElement.getChild("other");
			String other = otherElement.getText();
			sar.setOther(other);
			// Role codes are map keys, so a later roles entry with the same code replaces an
			// earlier one; the filter relies on an entry with code "no" for users without a
			// session role.
			sarmap.put(sar.getCode(), sar);
		}
		sa.setAuth(sarmap);
		return sa;
	}
}
