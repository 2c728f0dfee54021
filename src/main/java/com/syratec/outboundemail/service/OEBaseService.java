/*
 * Contract for submitting a task; OETaskService runs Runnables through it.
 */
package com.syratec.outboundemail.service;

public interface OEBaseService<T>
{
	void execute(T task);
}
