// Stand-in for the host product's topology: a hook the discovery engine calls for each found object.
package com.adventnet.nms.topodb;

import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.nms.store.NmsStorageException;

public interface FoundFilter {
	ManagedObject filterObject(ManagedObject obj, TopoAPI api) throws NmsStorageException, UserTransactionException;
}
