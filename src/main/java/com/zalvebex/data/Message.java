package com.zalvebex.data;

/**
 * A message from the server to the player.
 */
public class Message {
}
