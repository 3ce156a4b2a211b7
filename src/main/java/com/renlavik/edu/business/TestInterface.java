/*
 * Declares one method that returns a MessageList of sample messages.
 */
package com.renlavik.edu.business;

public interface TestInterface {
	public MessageList fetchSampleList();
}
