// Stand-in for the script host's API: HTTP requests over TLS with cookies, {{name,fallback}} values, captures and text checks.
package oracle.oats.scripting.modules.http.api;

import java.io.StringReader;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import oracle.oats.scripting.modules.basic.api.MatchOption;
import oracle.oats.scripting.modules.basic.api.TextPresence;
import org.cyberneko.html.parsers.DOMParser;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class HTTPService{

	public enum Source{ Html, DisplayContent }

	public enum EncodeOptions{ None, XMLDecode }

	// A parameter; a null value marks a name=value pair that is already encoded.
	public record Param(String name, String value){}

	static{
		System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");
	}

	private final Map<String, String> variables;
	private final HttpClient[] clients = new HttpClient[2];
	private final List<Header> everyRequest = new ArrayList<>();
	private String body = "";

	public HTTPService(Map<String, String> variables) throws Exception{
		this.variables = variables;
		// Servers under test use their own certificates, so every certificate is taken as it comes.
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, new TrustManager[]{new X509TrustManager(){
			public void checkClientTrusted(X509Certificate[] chain, String type){}
			public void checkServerTrusted(X509Certificate[] chain, String type){}
			public X509Certificate[] getAcceptedIssuers(){ return new X509Certificate[0]; }
		}}, null);
		CookieManager cookies = new CookieManager();
		for(int follow = 0; follow < 2; follow++){
			clients[follow] = HttpClient.newBuilder().sslContext(ssl).cookieHandler(cookies)
					.followRedirects(follow == 1 ? HttpClient.Redirect.NORMAL : HttpClient.Redirect.NEVER).build();
		}
	}

	public void setUserAgent(String userAgent){
		everyRequest.add(header("User-Agent", userAgent, Header.HeaderAction.Modify));
	}

	public void setAcceptLanguage(String language){
		everyRequest.add(header("Accept-Language", language, Header.HeaderAction.Modify));
	}

	public Param[] querystring(Param... params){ return params; }

	public Param[] postdata(Param... params){ return params; }

	public Param param(String name, String value){ return new Param(name, value); }

	public Param param(String encodedPair){ return new Param(encodedPair, null); }

	public Header[] headers(Header... headers){ return headers; }

	public Header header(String name, String value, Header.HeaderAction action){ return new Header(name, value, action); }

	public void get(int recordId, String url, Param[] query, Header[] headers, boolean followRedirects, String requestCharset, String responseCharset) throws Exception{
		send(recordId, url, query, HttpRequest.BodyPublishers.noBody(), "GET", null, headers, followRedirects, requestCharset, responseCharset);
	}

	public void post(int recordId, String url, Param[] query, Param[] postdata, Header[] headers, boolean followRedirects, String requestCharset, String responseCharset) throws Exception{
		send(recordId, url, query, HttpRequest.BodyPublishers.ofString(encode(postdata, requestCharset), Charset.forName(requestCharset)),
				"POST", "application/x-www-form-urlencoded", headers, followRedirects, requestCharset, responseCharset);
	}

	public void multipartPost(int recordId, String url, Param[] query, Param[] postdata, Header[] headers, String requestCharset, String responseCharset) throws Exception{
		String boundary = UUID.randomUUID().toString(), parts = "";
		for(Param param : postdata){
			parts += "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + expand(param.name()) + "\"\r\n\r\n" + expand(param.value()) + "\r\n";
		}
		send(recordId, url, query, HttpRequest.BodyPublishers.ofString(parts + "--" + boundary + "--\r\n", Charset.forName(requestCharset)),
				"POST", "multipart/form-data; boundary=" + boundary, headers, true, requestCharset, responseCharset);
	}

	private void send(int recordId, String url, Param[] query, HttpRequest.BodyPublisher content, String method, String contentType, Header[] headers,
			boolean followRedirects, String requestCharset, String responseCharset) throws Exception{
		String target = expand(url);
		if(query != null){
			target += (target.contains("?") ? "&" : "?") + encode(query, requestCharset);
		}
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(target)).method(method, content);
		if(contentType != null){
			request.setHeader("Content-Type", contentType);
		}
		List<Header> all = new ArrayList<>(everyRequest);
		all.addAll(List.of(headers == null ? new Header[0] : headers));
		for(Header header : all){
			request.setHeader(header.name(), expand(header.value()));
		}
		HttpResponse<String> response = clients[followRedirects ? 1 : 0].send(request.build(), HttpResponse.BodyHandlers.ofString(Charset.forName(responseCharset)));
		body = response.body();
		if(response.statusCode() >= 400){
			throw new Exception("record " + recordId + ": status " + response.statusCode() + " for " + response.uri());
		}
	}

	private String encode(Param[] params, String charset){
		List<String> pairs = new ArrayList<>();
		for(Param param : params){
			pairs.add(param.value() == null ? expand(param.name())
					: URLEncoder.encode(expand(param.name()), Charset.forName(charset)) + "=" + URLEncoder.encode(expand(param.value()), Charset.forName(charset)));
		}
		return String.join("&", pairs);
	}

	// Sets the variable to group 1 of match number resultIndex (0 being the first), or removes it where there is none.
	public void solve(String variable, String regex, String message, boolean required, Source source, int resultIndex, EncodeOptions encode){
		// The message and required arguments are ignored in this stub, so a required value that is
		// not found only removes the variable and never fails the step, unlike OpenScript, where a
		// required solve that finds nothing fails with that message.
		Matcher matcher = Pattern.compile(expand(regex)).matcher(text(source));
		List<String> found = new ArrayList<>();
		while(matcher.find()){
			found.add(matcher.group(1));
		}
		keep(variable, found, resultIndex, encode);
	}

	// The same with an XPath on the response parsed as HTML, whose element names are upper case.
	public void solveXPath(String variable, String xpath, String recordedValue, int resultIndex, EncodeOptions encode) throws Exception{
		DOMParser parser = new DOMParser();
		parser.parse(new InputSource(new StringReader(body)));
		NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(expand(xpath), parser.getDocument(), XPathConstants.NODESET);
		List<String> found = new ArrayList<>();
		for(int i = 0; i < nodes.getLength(); i++){
			found.add(nodes.item(i).getTextContent());
		}
		keep(variable, found, resultIndex, encode);
	}

	private void keep(String variable, List<String> found, int resultIndex, EncodeOptions encode){
		if(resultIndex < found.size()){
			String value = found.get(resultIndex);
			variables.put(variable, encode == EncodeOptions.XMLDecode ? xmlDecode(value) : value);
		}else{
			variables.remove(variable);
		}
	}

	public void assertText(String name, String text, Source source, TextPresence presence, MatchOption match) throws Exception{
		String shown = text(source), wanted = expand(text);
		boolean found = match == MatchOption.Exact ? shown.contains(wanted) : shown.trim().equals(wanted);
		if(found != (presence == TextPresence.PassIfPresent)){
			throw new Exception("text check " + name + " failed: \"" + wanted + "\" is " + (found ? "" : "not ") + "present");
		}
	}

	// Html is the raw body; DisplayContent the text the page shows, without its head, scripts and markup.
	private String text(Source source){
		return source == Source.Html ? body : xmlDecode(body.replaceAll("(?is)<(head|script|style)\\b.*?</\\1>|<[^>]*>", " ").replaceAll("\\s+", " ").trim());
	}

	private static String xmlDecode(String value){
		return Pattern.compile("&(#x?)?(\\w+);").matcher(value).replaceAll(entity -> Matcher.quoteReplacement(entity.group(1) == null
				? Map.of("amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'").getOrDefault(entity.group(2), entity.group())
				: Character.toString(Integer.parseInt(entity.group(2), entity.group(1).length() == 2 ? 16 : 10))));
	}

	// {{name,fallback}} is the variable where it is set, else the fallback, itself expanded; #{ and #} are literal braces.
	private String expand(String value){
		StringBuilder out = new StringBuilder();
		expand(value, 0, out, false);
		return out.toString();
	}

	private int expand(String value, int at, StringBuilder out, boolean nested){
		while(at < value.length()){
			if(nested && value.startsWith("}}", at)){
				return at + 2;
			}
			if(value.startsWith("#{", at) || value.startsWith("#}", at)){
				out.append(value.charAt(at + 1));
				at += 2;
			}else if(value.startsWith("{{", at)){
				int end = at + 2;
				while(end < value.length() && value.charAt(end) != ',' && !value.startsWith("}}", end)){
					end++;
				}
				String name = value.substring(at + 2, end);
				StringBuilder fallback = new StringBuilder();
				at = value.startsWith("}}", end) ? end + 2 : expand(value, end + 1, fallback, true);
				out.append(variables.getOrDefault(name, fallback.toString()));
			}else{
				out.append(value.charAt(at++));
			}
		}
		return at;
	}
}
