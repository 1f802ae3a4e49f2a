/*
 * Runs ScreenTestBase's checks for Audio61700, passing the flags true and true.
 */
package com.ValraDex.SouratAlBaqara;

public class Audio61700Test extends ScreenTestBase {
	public Audio61700Test() { super(Audio61700.class, true, true); }
}
