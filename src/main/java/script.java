/*
 * Drives one virtual user through signing in to a web application, loading its welcome page,
 * firing two page events, signing off through a single sign-on logout and reloading the page. Each
 * iteration pulls a fresh record from the AtsCredentials databank, which supplies both host names
 * and the login credentials. Values flow between requests through named variables: each solve or
 * solveXPath call reads the response just received, and later URLs, query strings and bodies
 * reference the result as {{name,fallback}}, where the text after the comma is used if nothing was
 * captured. Because captures always read the latest response, the request order must be kept.
 */
import oracle.oats.scripting.modules.adfload.api.AdfLoadService;
import oracle.oats.scripting.modules.basic.api.IteratingVUserScript;
import oracle.oats.scripting.modules.basic.api.MatchOption;
import oracle.oats.scripting.modules.basic.api.ScriptService;
import oracle.oats.scripting.modules.basic.api.TextPresence;
import oracle.oats.scripting.modules.http.api.HTTPService;
import oracle.oats.scripting.modules.http.api.Header;

/**
 * The framework calls initialize once per virtual user, run once per iteration and finish at the
 * end.
 */
public class script extends IteratingVUserScript{
	
	/**
	 * Injected by the framework through the annotation; every request, capture and assertion in
	 * this script goes through it.
	 */
	@ScriptService HTTPService http;
	
	@ScriptService AdfLoadService adfload;
	
	public void initialize() throws Exception{
		
		// Set once per virtual user, so every request in every iteration carries these browser
		// identity headers.
		http.setUserAgent("Mozilla/5.0 (Windows NT 5.1; rv:8.0.1) Gecko/20100101 Firefox/8.0.1");
		http.setAcceptLanguage("en-us,en;q=0.5");
	}
	
	public void run() throws Exception{
		
		// Must run before any request, because every {{db.AtsCredentials.*}} reference below reads
		// the record this call makes current.
		getDatabank("AtsCredentials").getNextDatabankRecord();
		
		beginStep("[1] Sign In", 0);{
			
			 // The first hit on the welcome page returns a page carrying the _afrLoop value that
			 // the second request needs.
			 http.get(85, "https://{{db.AtsCredentials.host,app.example}}/homePage/faces/AtkHomePageWelcome", null, 
			 		http.headers(
			 			http.header("Cache-Control", "max-age=0", Header.HeaderAction.Modify)
			 			), true, "UTF8", "UTF8");

			 // In the pattern, #{ and #} stand for literal braces, so it matches _afrLoop followed
			 // by ten or more digits and stores the digits in _afrLoop_1.
			 http.solve("_afrLoop_1", "_afrLoop=(\\d#{10,#})", "", true, HTTPService.Source.Html, 1, HTTPService.EncodeOptions.None);

			 // Repeats the same URL with the captured loop value, which is the response that holds
			 // the login form scraped below.
			 http.get(90, "https://{{db.AtsCredentials.host,app.example}}/homePage/faces/AtkHomePageWelcome", 
			 		http.querystring(
			 			http.param("_afrLoop", "{{_afrLoop_1,334183090492295}}"), 
			 			http.param("_afrWindowMode", "0"), 
			 			http.param("_afrWindowId", "null")), null, true, "UTF8", "UTF8");

			 // Each capture reads the login form from the previous response; the third argument is
			 // the recorded value kept as the fallback.
			 http.solveXPath("web.formaction.loginForm", ".//FORM[@name='loginForm']/@action", "/oam/server/auth_cred_submit", 0, HTTPService.EncodeOptions.None);
			 // XMLDecode turns any entity-encoded characters in the scraped request_id back into
			 // plain text before it is posted.
			 http.solveXPath("web.input.requestid_xmldecode", ".//INPUT[@name='request_id']/@value", "-6136961872543858828", 0, HTTPService.EncodeOptions.XMLDecode);
			 http.solveXPath("web.link.ForgotPassword", ".//A[text()='Forgot Password']/@href", "https://{{db.AtsCredentials.login-host,auth.example}}:443/admin/faces/pages/forgotpwd.jspx?backUrl=https%3A%2F%2F{{db.AtsCredentials.host,app.example}}%3A443%2FhomePage%2FadfAuthentication", 0, HTTPService.EncodeOptions.None);
			 http.solveXPath("web.input.registrationUrl", ".//INPUT[@name='registrationUrl']/@value", "https://{{db.AtsCredentials.login-host,auth.example}}:443/oim/faces/pages/USelf.jspx?OP_TYPE=SELF_REGISTRATION&T_ID=Self-Register%20User&E_TYPE=USELF&backUrl=https%3A%2F%2F{{db.AtsCredentials.host,app.example}}%3A443%2FhomePage%2FadfAuthentication", 0, HTTPService.EncodeOptions.None);
			 http.solveXPath("web.input.trackRegistrationUrl", ".//INPUT[@name='trackRegistrationUrl']/@value", "https://{{db.AtsCredentials.login-host,auth.example}}:443/oim/faces/pages/USelf.jspx?E_TYPE=USELF&OP_TYPE=UNAUTH_TRACK_REQUEST&backUrl=https%3A%2F%2F{{db.AtsCredentials.host,app.example}}%3A443%2FhomePage%2FadfAuthentication", 0, HTTPService.EncodeOptions.None);

			 // The target URL joins the login host with the scraped form action path, and the body
			 // echoes every hidden field captured above along with the databank credentials.
			 http.post(98, "https://{{db.AtsCredentials.login-host,auth.example}}{{web.formaction.loginForm,/oam/server/auth_cred_submit}}", null, 
			 		http.postdata(
			 			http.param("userid", "{{db.AtsCredentials.username,demo_user}}"), 
			 			http.param("password", "{{db.AtsCredentials.password,PASSWORD_PLACEHOLDER}}"), 
			 			http.param("request_id", "{{web.input.requestid_xmldecode,-6136961872543858828}}"), 
			 			http.param("forgotPasswordUrl", "{{web.link.ForgotPassword,https://{{db.AtsCredentials.login-host,auth.example}}:443/admin/faces/pages/forgotpwd.jspx?backUrl=https%3A%2F%2F{{db.AtsCredentials.host,app.example}}%3A443%2FhomePage%2FadfAuthentication}}"), 
			 			http.param("registrationUrl", "{{web.input.registrationUrl,https://{{db.AtsCredentials.login-host,auth.example}}:443/oim/faces/pages/USelf.jspx?OP_TYPE=SELF_REGISTRATION&T_ID=Self-Register%20User&E_TYPE=USELF&backUrl=https%3A%2F%2F{{db.AtsCredentials.host,app.example}}%3A443%2FhomePage%2FadfAuthentication}}"), 
			 			http.param("trackRegistrationUrl", "{{web.input.trackRegistrationUrl,https://{{db.AtsCredentials.login-host,auth.example}}:443/oim/faces/pages/USelf.jspx?E_TYPE=USELF&OP_TYPE=UNAUTH_TRACK_REQUEST&backUrl=https%3A%2F%2F{{db.AtsCredentials.host,app.example}}%3A443%2FhomePage%2FadfAuthentication}}"), 
			 			http.param("Languages", "en-us")), null, true, "UTF8", "UTF8");

			 // Reads the post-login response for the next loop value, which step 2 sends as
			 // _afrLoop.
			 http.solve("_afrLoop_3", "_afrLoop=(\\d#{10,#})", "", true, HTTPService.Source.Html, 1, HTTPService.EncodeOptions.None);
		}
		endStep();

		beginStep("[2] Welcome", 0);{
			
			 http.get(108, "https://{{db.AtsCredentials.host,app.example}}/homePage/faces/AtkHomePageWelcome", 
			 		http.querystring(
			 			http.param("_afrLoop", "{{_afrLoop_3,334195177898295}}"), 
			 			http.param("_afrWindowMode", "0"), 
			 			http.param("_afrWindowId", "null"), 
			 			http.param("_adf.no-new-window-redirect", "true")), null, true, "UTF8", "UTF8");

			 // These captures feed the two posts below; the lazy (.+?) groups stop at the first
			 // closing quote, and the ctrl-state pattern also stops at & or '.
			 http.solveXPath("web.framesrc.afrPushIframe", ".//IFRAME[@name='afr::PushIframe']/@src", "/homePage/afr/blank.html", 0, HTTPService.EncodeOptions.None);
			 http.solve("javax.faces.ViewState1", "<input type=\"hidden\" name=\"javax\\.faces\\.ViewState\" value=\"(.+?)\"", "", true, HTTPService.Source.Html, 0, HTTPService.EncodeOptions.None);                     
			 http.solve("_adf.ctrl-state", "_adf\\.ctrl-state=(.+?)[\"&']", "", true, HTTPService.Source.Html, 0, HTTPService.EncodeOptions.None);
			 http.solveXPath("web.input.orgapachemyfacestrinidadfa", ".//INPUT[@name='org.apache.myfaces.trinidad.faces.FORM']/@value", "pt1:_UISform1", 0, HTTPService.EncodeOptions.None);

			 // The first three checks pass only when their text is present; the last two fail the
			 // step when "Error" or "Err" is found in the displayed content.
			 http.assertText("WorkingTest", "Welcome - Oracle Applications", HTTPService.Source.Html, TextPresence.PassIfPresent, MatchOption.Exact);
			 http.assertText("Navigator", "Navigator", HTTPService.Source.DisplayContent, TextPresence.PassIfPresent, MatchOption.Exact);
			 http.assertText("Home", "Home", HTTPService.Source.DisplayContent, TextPresence.PassIfPresent, MatchOption.Exact);
			 http.assertText("Error", "Error", HTTPService.Source.DisplayContent, TextPresence.FailIfPresent, MatchOption.ExactEntireString);
			 http.assertText("Err", "Err", HTTPService.Source.DisplayContent, TextPresence.FailIfPresent, MatchOption.ExactEntireString);

			 // Loads whatever frame source was scraped from the welcome page; the response is
			 // decoded as ASCII.
			 http.get(114, "https://{{db.AtsCredentials.host,app.example}}{{web.framesrc.afrPushIframe,/homePage/afr/blank.html}}", null, 
			 		http.headers(
			 			http.header("Cache-Control", "max-age=0", Header.HeaderAction.Modify)
			 			), true, "UTF8", "ASCII");

			 // The Adf-Rich-Message header and the PROCESS field mark this as a partial-page
			 // request for the poll component. Arguments already written as name=value are sent
			 // exactly as given, and #{ and #} inside DELTAS are literal braces.
			 http.post(118, "https://{{db.AtsCredentials.host,app.example}}/homePage/faces/AtkHomePageWelcome", 
			 		http.querystring(
			 			http.param("_adf.ctrl-state", "{{_adf.ctrl-state,7irnsw09n_9}}")), 
			 		http.postdata(
			 			http.param("pt1:r3:0:tldc:statusFilter=1"), 
			 			http.param("pt1:r3:0:tldc:keywordFilter="), 
			 			http.param("org.apache.myfaces.trinidad.faces.FORM", "{{web.input.orgapachemyfacestrinidadfa,pt1:_UISform1}}"), 
			 			http.param("javax.faces.ViewState", "{{javax.faces.ViewState1,!-l910k1jqj}}"), 
			 			http.param("oracle.adf.view.rich.DELTAS", "#{pt1:r1:0:catTree=#{_afrFstVbl=0,_afrVblRws=3#}#}"), 
			 			http.param("event", "pt1:r3:0:tldc:ftlplc1"), 
			 			http.param("oracle.adf.view.rich.monitoring.UserActivityInfo", "<m xmlns=\"http://oracle.com/richClient/comm\"><k v=\"previous\"><m><k v=\"_contextId\"><s>004j5O^43xi1nZyN06aAUF0004zk0005oe</s></k><k v=\"_clientStartTime\"><s>1332978072269</s></k><k v=\"_clientEndTime\"><s>1332978072269</s></k></m></k><k v=\"previous1\"><m/></k><k v=\"secondary\"><m/></k><k v=\"primary\"><m><k v=\"_clientStartTime\"><s>1332978075224</s></k><k v=\"_eventInfo\"><m><k v=\"eventType\"><s>poll</s></k><k v=\"componentClientId\"><s>pt1:r3:0:tldc:ftlplc1</s></k><k v=\"componentType\"><s>oracle.adf.RichPoll</s></k><k v=\"componentDisplayName\"/><k v=\"regionViewId\"><a n=\"1\"><s>/taskList-task-flow-definition/home</s></a></k><k v=\"regionViewName\"><a n=\"1\"><s>pt1:r3</s></a></k></m></k></m></k></m>"), 
			 			http.param("event.pt1:r3:0:tldc:ftlplc1=%3Cm+xmlns%3D%22http%3A%2F%2Foracle.com%2FrichClient%2Fcomm%22%3E%3Ck+v%3D%22suppressMessageClear%22%3E%3Cs%3Etrue%3C%2Fs%3E%3C%2Fk%3E%3Ck+v%3D%22type%22%3E%3Cs%3Epoll%3C%2Fs%3E%3C%2Fk%3E%3C%2Fm%3E"), 
			 			http.param("oracle.adf.view.rich.PROCESS", "pt1:r3:0:tldc:ftlplc1")), 
			 		http.headers(
			 			http.header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8", Header.HeaderAction.Modify), 
			 			http.header("Adf-Rich-Message", "true", Header.HeaderAction.Modify), 
			 			http.header("Cache-Control", "no-cache", Header.HeaderAction.Modify)), true, "UTF8", "UTF8");

			 // The partial response names its next action in a content element; XMLDecode restores
			 // characters such as & in that path before it becomes part of the multipart post URL.
			 http.solve("ADFContentAction", "<content action=\"(.+?)\">", "", true, HTTPService.Source.Html, 0, HTTPService.EncodeOptions.XMLDecode);
			 // The ViewState is recaptured from this newer response, so the next post sends the
			 // current state rather than the one taken from the welcome page.
			 http.solve("javax.faces.ViewState1_1", "<input type=\"hidden\" name=\"javax\\.faces\\.ViewState\" value=\"(.+?)\"", "", true, HTTPService.Source.Html, 0, HTTPService.EncodeOptions.None);

			 http.assertText("Welcome", "Welcome - Oracle Applications", HTTPService.Source.Html, TextPresence.PassIfPresent, MatchOption.Exact);

			 // Sends the link event pt1:_UISlg1 to the captured action path; the form fields reuse
			 // the scraped form name and the newest ViewState.
			 http.multipartPost(122, "https://{{db.AtsCredentials.host,app.example}}{{ADFContentAction,/homePage/faces/AtkHomePageWelcome?_adf.ctrl-state=7irnsw09n_9}}", null, 
			 		http.postdata(
			 			http.param("pt1:r3:0:tldc:statusFilter", "1"), 
			 			http.param("pt1:r3:0:tldc:keywordFilter", ""), 
			 			http.param("org.apache.myfaces.trinidad.faces.FORM", "{{web.input.orgapachemyfacestrinidadfa,pt1:_UISform1}}"), 
			 			http.param("javax.faces.ViewState", "{{javax.faces.ViewState1_1,!-l910k1jqj}}"), 
			 			http.param("event", "pt1:_UISlg1"), 
			 			http.param("oracle.adf.view.rich.monitoring.UserActivityInfo", "<m xmlns=\"http://oracle.com/richClient/comm\"><k v=\"previous\"><m><k v=\"_contextId\"><s>004j5O^NX4k1nZyN06aAUF0004zk0005og</s></k><k v=\"_clientStartTime\"><s>1332978075224</s></k><k v=\"_clientEndTime\"><s>1332978076304</s></k></m></k><k v=\"primary\"><m><k v=\"_clientStartTime\"><s>1332978081565</s></k><k v=\"_eventInfo\"><m><k v=\"eventType\"><s>action</s></k><k v=\"componentClientId\"><s>pt1:_UISlg1</s></k><k v=\"componentType\"><s>oracle.adf.RichCommandLink</s></k><k v=\"componentDisplayName\"/><k v=\"regionViewId\"><a n=\"0\"/></k><k v=\"regionViewName\"><a n=\"0\"/></k></m></k></m></k></m>"), 
			 			http.param("event.pt1:_UISlg1", "<m xmlns=\"http://oracle.com/richClient/comm\"><k v=\"type\"><s>action</s></k></m>")), null, "UTF8", "ASCII");
		}
		endStep();

		beginStep("[3] Single Sign-Off", 0);{
			
			 // The logout call on the login host passes end_url so the sign-off leads back to the
			 // application's welcome page.
			 http.get(128, "https://{{db.AtsCredentials.login-host,auth.example}}/oam/server/logout", 
			 		http.querystring(
			 			http.param("end_url", "https://{{db.AtsCredentials.host,app.example}}:443/homePage/faces/AtkHomePageWelcome")), null, 
			 		true, "ASCII", "UTF8");

			 // The logout response carries a redirect form whose action is the next URL to load;
			 // the recorded welcome page URL is the fallback.
			 http.solveXPath("web.formaction.RedirectForm", ".//FORM[@name='RedirectForm']/@action", "https://{{db.AtsCredentials.host,app.example}}:443/homePage/faces/AtkHomePageWelcome", 0, HTTPService.EncodeOptions.None);

			 // Following that action yields the page whose _afrLoop value the final request needs.
			 http.get(132, "{{web.formaction.RedirectForm,https://{{db.AtsCredentials.host,app.example}}/homePage/faces/AtkHomePageWelcome}}", null, 
			 		http.headers(
			 			http.header("Cache-Control", "max-age=0", Header.HeaderAction.Modify)
			 			), true, "UTF8", "UTF8");

			 http.solve("_afrLoop_5", "_afrLoop=(\\d#{10,#})", "", true, HTTPService.Source.Html, 1, HTTPService.EncodeOptions.None);
		}
		endStep();

		beginStep("[4] Sign In", 0);{
			
			 // Completes the loop handshake with the value captured in step 3; the window id is
			 // sent as a fixed recorded value.
			 http.get(138, "{{web.formaction.RedirectForm,https://{{db.AtsCredentials.host,app.example}}/homePage/faces/AtkHomePageWelcome}}", 
			 		http.querystring(
			 			http.param("_afrLoop", "{{_afrLoop_5,334209626078295}}"), 
			 			http.param("_afrWindowMode", "0"), 
			 			http.param("_afrWindowId", "7irnsw09n_6")), null, true, "UTF8", "UTF8");
		}
		endStep();
	}

	/**
	 * Left empty because no per-user state needs releasing once the iterations end.
	 */
	public void finish() throws Exception{}
}
