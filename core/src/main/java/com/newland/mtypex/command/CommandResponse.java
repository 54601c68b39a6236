package com.newland.mtypex.command;

/**
 * The device's answer to a command; commands whose answer carries data extend it.
 */
public class CommandResponse {
}
