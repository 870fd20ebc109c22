// Stand-in for the host product's transaction failure.
package com.adventnet.management.transaction;

public class UserTransactionException extends Exception {
	public UserTransactionException(String message) {
		super(message);
	}
}
