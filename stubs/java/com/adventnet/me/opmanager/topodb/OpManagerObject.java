// Stand-in for the host product's topology: the product's own node type.
package com.adventnet.me.opmanager.topodb;

import com.adventnet.nms.topodb.Node;

public class OpManagerObject extends Node {
}
