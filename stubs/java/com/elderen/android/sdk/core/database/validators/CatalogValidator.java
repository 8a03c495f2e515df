// Stand-in for the maker's SDK: a value check over a catalog element.
package com.elderen.android.sdk.core.database.validators;

public abstract class CatalogValidator<T> implements OrmValueValidator<T> {
}
