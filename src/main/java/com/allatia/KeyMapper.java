/*
 * A single-method contract; implementations alone fix the slot layout, and nothing here checks the
 * returned index.
 */
package com.allatia;

/**
 * Maps a player's key to its index in the engine's key states.
 */
public interface KeyMapper {

	int keystateIndex(int playerId, int keycode);

}
