/*
 * Declares one callback taking a result string and a success flag.
 */
package com.zalrotec.meetup.entity;

public interface INotifiableActivity<T> {

	void NotifyCallback(String result, boolean isSuccess);

}
