// Stand-in for the host framework's restore error codes.
package com.adventnet.db.adapter;

public enum RestoreErrors {
    INCORRECT_CONTENTS_OR_PASSWORD_IN_ZIP
}
