/*
 * Stand-in for Netscape Navigator's privilege manager, which only Navigator's Java VM had. The
 * applets ask it for the privileges they need; outside the browser no sandbox holds an applet back,
 * so every privilege asked for is granted.
 */
package netscape.security;

public class PrivilegeManager {

	public static void enablePrivilege(String privilege) {
	}
}
