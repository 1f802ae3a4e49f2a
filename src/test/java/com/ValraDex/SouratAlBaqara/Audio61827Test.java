/*
 * Runs ScreenTestBase's checks for Audio61827, passing the flags true and true.
 */
package com.ValraDex.SouratAlBaqara;

public class Audio61827Test extends ScreenTestBase {
	public Audio61827Test() { super(Audio61827.class, true, true); }
}
