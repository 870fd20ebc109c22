// Stand-in for the host's flow-analyzer constants: working mode 0, not the NFADE CS mode (1).
package com.adventnet.nfaee.util;

public class NFAEEConstants {

    public static int workingMode = 0;
}
