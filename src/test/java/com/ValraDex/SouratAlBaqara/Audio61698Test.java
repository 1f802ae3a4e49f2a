/*
 * Runs ScreenTestBase's checks for Audio61698, passing the flags true and false.
 */
package com.ValraDex.SouratAlBaqara;

public class Audio61698Test extends ScreenTestBase {
	public Audio61698Test() { super(Audio61698.class, true, false); }
}
