// Stand-in for the maker's SDK: event posted on the platform bus when the open account is closed.
package com.elderen.android.sdk.shared.events;

public class OnAccountClosed {
}
