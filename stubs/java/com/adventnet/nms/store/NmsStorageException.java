// Stand-in for the host product's storage failure.
package com.adventnet.nms.store;

public class NmsStorageException extends Exception {
	public NmsStorageException(String message) {
		super(message);
	}
}
