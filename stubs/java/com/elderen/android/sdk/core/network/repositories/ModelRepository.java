// Stand-in for the maker's SDK: the server side of one model, as a controller pushes to and pulls from it.
package com.elderen.android.sdk.core.network.repositories;

import org.joda.time.DateTime;

import java.util.List;

public interface ModelRepository<T> {

    /** Stores the object on the server. */
    void push(T object) throws Exception;

    /** The server's objects of this model changed at or after the cutoff (all of them when it is null). */
    List<T> pull(DateTime cutoff) throws Exception;
}
