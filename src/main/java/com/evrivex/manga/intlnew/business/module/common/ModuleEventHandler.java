/*
 * Base for event receivers; handleEvent does nothing unless a subclass overrides it.
 */
package com.evrivex.manga.intlnew.business.module.common;

public abstract class ModuleEventHandler {
	public void handleEvent(int eventTag, Object... params) {
	}
}
