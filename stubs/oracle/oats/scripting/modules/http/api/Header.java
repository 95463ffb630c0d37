// Stand-in for the script host's API: a request header and how it is applied.
package oracle.oats.scripting.modules.http.api;

public record Header(String name, String value, Header.HeaderAction action){
	public enum HeaderAction{ Modify }
}
