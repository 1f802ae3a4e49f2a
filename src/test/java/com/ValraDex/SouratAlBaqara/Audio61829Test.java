/*
 * Runs ScreenTestBase's checks for Audio61829, passing the flags false and true.
 */
package com.ValraDex.SouratAlBaqara;

public class Audio61829Test extends ScreenTestBase {
	public Audio61829Test() { super(Audio61829.class, false, true); }
}
