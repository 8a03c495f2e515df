// Stand-in for the maker's SDK: a value was refused by a check.
package com.elderen.android.sdk.core.database.validators;

public class ValidationException extends Exception {

    public ValidationException(String reason) {
        super(reason);
    }
}
