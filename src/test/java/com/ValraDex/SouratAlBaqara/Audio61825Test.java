/*
 * Runs ScreenTestBase's checks for Audio61825, passing the flags true and true.
 */
package com.ValraDex.SouratAlBaqara;

public class Audio61825Test extends ScreenTestBase {
	public Audio61825Test() { super(Audio61825.class, true, true); }
}
