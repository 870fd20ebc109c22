// Stand-in for the host product's topology: the store of managed objects.
package com.adventnet.nms.topodb;

import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.nms.store.NmsStorageException;

public interface TopoAPI {
	boolean isManagedObjectPresent(String key) throws NmsStorageException;

	void addObject(ManagedObject obj) throws NmsStorageException, UserTransactionException;

	void updateObject(ManagedObject obj) throws NmsStorageException, UserTransactionException;
}
