package com.zalvebex.player;

/**
 * A player of the game, as friend lists name them.
 */
public class Player {
}
