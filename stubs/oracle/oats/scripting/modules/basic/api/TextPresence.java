// Stand-in for the script host's API: whether a text check passes or fails when its text matches.
package oracle.oats.scripting.modules.basic.api;

public enum TextPresence{ PassIfPresent, FailIfPresent }
