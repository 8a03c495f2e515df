// Stand-in for the maker's SDK: marker of objects whose changes can be observed (lists, maps).
package com.elderen.android.sdk.core.types;

public interface Observable {
}
