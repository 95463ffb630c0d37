// Plain stand-in for the application server and its single-sign-on login server: HTTPS on port 443, one session per cookie.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer{

	static final String HOME = "/homePage/faces/AtkHomePageWelcome", TITLE = "<title>Welcome - Oracle Applications</title>";
	final List<String> record = new CopyOnWriteArrayList<>();
	final HttpsServer server;
	private final Map<String, String> accounts = new HashMap<>();
	private final Map<String, Map<String, String>> sessions = new HashMap<>();
	private final Random random = new Random();

	// Arguments: the accounts, each as user:password.
	public static void main(String[] args) throws Exception{
		new StandInServer(args);
	}

	StandInServer(String... accounts) throws Exception{
		for(String account : accounts){
			this.accounts.put(account.split(":", 2)[0], account.split(":", 2)[1]);
		}
		Path store = Files.createTempFile("stand-in", ".p12");
		Files.delete(store);
		char[] password = "stand-in".toCharArray();
		new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg", "EC", "-alias", "stand-in",
				"-dname", "CN=localhost", "-keystore", store.toString(), "-storepass", "stand-in").inheritIO().start().waitFor();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(store.toFile(), password), password);
		Files.delete(store);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	private void log(String line){
		record.add(line);
		System.out.println(line);
	}

	private String token(){
		return Long.toString((1L << 50) + random.nextLong(1L << 50));
	}

	private void handle(HttpExchange exchange) throws java.io.IOException{
		String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).replaceAll(".*STANDIN=(\\d+).*", "$1");
		Map<String, String> session = sessions.get(cookie);
		if(session == null){
			cookie = token();
			sessions.put(cookie, session = new HashMap<>());
			exchange.getResponseHeaders().add("Set-Cookie", "STANDIN=" + cookie + "; Path=/");
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), path = exchange.getRequestURI().getPath();
		boolean multipart = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("multipart/");
		Map<String, String> form = new HashMap<>();
		for(String pair : (exchange.getRequestURI().getRawQuery() + (multipart ? "" : "&" + body)).split("&")){
			form.put(URLDecoder.decode(pair.split("=", 2)[0], StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
		}
		Matcher part = Pattern.compile("name=\"([^\"]*)\"\r\n\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(body);
		while(multipart && part.find()){
			form.put(part.group(1), part.group(2));
		}
		int status = 200;
		String location = null, page = "<html><body></body></html>";
		if(path.equals(HOME) && exchange.getRequestMethod().equals("GET")){
			if(!form.getOrDefault("_afrLoop", "").equals(session.get("loop"))){
				session.put("loop", token());
				String next = HOME + "?_afrLoop=" + session.get("loop");
				page = "<html><head><script>var loop='" + next + "';location.replace('" + next + "&_afrWindowMode=0');</script></head><body></body></html>";
			}else if(!session.containsKey("user")){
				status = 302;
				location = "/oam/server/login";
			}else{
				session.put("ctrl", token());
				page = "<html><head>" + TITLE + "</head><body><a href=\"#\">Navigator</a> <a href=\"#\">Home</a>"
						+ "<iframe name=\"afr::PushIframe\" src=\"/homePage/afr/blank.html\"></iframe>"
						+ "<form id=\"pt1:_UISform1\" method=\"POST\" action=\"" + HOME + "?_adf.ctrl-state=" + session.get("ctrl") + "\">" + newViewState(session)
						+ "<input type=\"hidden\" name=\"org.apache.myfaces.trinidad.faces.FORM\" value=\"pt1:_UISform1\"></form></body></html>";
			}
		}else if(path.equals(HOME)){
			if(!form.getOrDefault("_adf.ctrl-state", "").equals(session.get("ctrl")) || !form.getOrDefault("javax.faces.ViewState", "").equals(session.get("view"))){
				status = 400;
				page = "<html><body>Error</body></html>";
			}else if("pt1:r3:0:tldc:ftlplc1".equals(form.get("event"))){
				log("poll");
				page = "<?xml version=\"1.0\"?><partial-response><content action=\"" + HOME + "?_adf.ctrl-state=" + session.get("ctrl") + "\"><![CDATA["
						+ newViewState(session) + TITLE + "]]></content></partial-response>";
			}else{
				log("sign-out");
				session.remove("ctrl");
				session.remove("view");
			}
		}else if(path.equals("/oam/server/login")){
			page = login(session, "");
		}else if(path.equals("/oam/server/auth_cred_submit")){
			String user = form.get("userid");
			if(form.getOrDefault("request_id", "").equals(session.get("request")) && form.getOrDefault("password", "").equals(accounts.get(user))){
				log("sign-in " + user + " (" + exchange.getRequestHeaders().getFirst("User-Agent") + ")");
				session.put("user", user);
				status = 303;
				location = HOME;
			}else{
				log("refused sign-in " + user);
				page = login(session, "<p>Authentication failed.</p>");
			}
		}else if(path.equals("/oam/server/logout")){
			log("sign-off");
			session.remove("user");
			page = "<html><body><form name=\"RedirectForm\" method=\"GET\" action=\"" + form.get("end_url") + "\"></form></body></html>";
		}else if(!path.equals("/homePage/afr/blank.html")){
			status = 404;
		}
		if(location != null){
			exchange.getResponseHeaders().add("Location", location);
		}
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private String newViewState(Map<String, String> session){
		session.put("view", "!-" + Long.toString(random.nextLong(1L << 40), 36));
		return "<input type=\"hidden\" name=\"javax.faces.ViewState\" value=\"" + session.get("view") + "\">";
	}

	private String login(Map<String, String> session, String error){
		log("login page");
		session.put("request", "-" + token());
		return "<html><head><title>Sign In</title></head><body>" + error + "<form name=\"loginForm\" method=\"POST\" action=\"/oam/server/auth_cred_submit\">"
				+ "<input type=\"text\" name=\"userid\"><input type=\"password\" name=\"password\">"
				+ "<input type=\"hidden\" name=\"request_id\" value=\"" + session.get("request") + "\">"
				+ "<input type=\"hidden\" name=\"registrationUrl\" value=\"/oim/register\"><input type=\"hidden\" name=\"trackRegistrationUrl\" value=\"/oim/track\">"
				+ "</form><a href=\"/admin/forgotpwd\">Forgot Password</a></body></html>";
	}
}
