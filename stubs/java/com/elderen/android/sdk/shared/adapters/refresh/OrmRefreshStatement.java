// Stand-in for the maker's SDK: marks an adapter whose rows can be refreshed on demand (the grid offers a refresh entry).
package com.elderen.android.sdk.shared.adapters.refresh;

public class OrmRefreshStatement {
}
