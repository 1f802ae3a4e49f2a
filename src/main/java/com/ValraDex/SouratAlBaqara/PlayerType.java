/*
 * Lists the play modes; only streaming exists here.
 */
package com.ValraDex.SouratAlBaqara;

/**
 * How the audio service plays a track. Sent to the service as the int extra PLAYER_TYPE (its ordinal).
 */
public enum PlayerType {
	STREAM
}
