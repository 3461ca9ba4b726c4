/* Stand-in for a game entry point, which can't be had: starts the stand-in game beatdz.TreoQuai. */
package com.beatdz.x6;

public final class VpsLauncher {
	public static void main(String[] args) { beatdz.TreoQuai.start(args); }
}
