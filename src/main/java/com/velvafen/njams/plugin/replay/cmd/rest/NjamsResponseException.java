/*
 * Unchecked exception that prefixes the server's error text with a fixed label.
 */
package com.velvafen.njams.plugin.replay.cmd.rest;

public class NjamsResponseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NjamsResponseException(String message) {
		super("Exception reported by nJAMS server: " + message);
	}
}
