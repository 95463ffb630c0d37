// Stand-in for the script host's API: Exact finds the text anywhere, ExactEntireString matches the whole shown text.
package oracle.oats.scripting.modules.basic.api;

public enum MatchOption{ Exact, ExactEntireString }
