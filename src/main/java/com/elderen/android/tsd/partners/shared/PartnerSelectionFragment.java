/*
 * Lets the user pick one partner and hands it back to the calling activity as the result under key
 * "object". When the parent supplies a non-empty "partnerList", that list is shown and searched in
 * memory with a case-insensitive regular expression over each partner's string form. Otherwise
 * partners are read from the database and searched with a LIKE on search_name. A tap on an element
 * returns it and finishes the host activity, a long tap opens its card, and group rows react to
 * neither; every sync GetCommand callback reloads the adapter.
 */
package com.elderen.android.tsd.partners.shared;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.common.collect.FluentIterable;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmListRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmListSearchStatement;
import com.elderen.android.sdk.shared.adapters.search.OrmQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmListSelectStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.partners.partner.PartnerActivity;

import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PartnerSelectionFragment extends OrmGridFragment<OrmPartner> {

	@SuppressWarnings("unchecked")
	private OrmCollection<OrmPartner> getPartnerList() {
		// Returns null when the parent holds no "partnerList"; onCreate checks for both null and
		// empty before using it.
		return (OrmCollection<OrmPartner>) getParentValue("partnerList");
	}

	@SuppressWarnings("unchecked")
	@Override public void onCreate(Bundle inState) {

		// The toolbar title and the groups flag are set before super.onCreate, while the adapter
		// is only built and set after it.
		setToolbarTitle(getString(R.string.format_msg_select, getString(R.string.catalog_partner)));
		setShowGroups(true);
		super.onCreate(inState);

		OrmRecyclerAdapter<OrmPartner, ?> adapter;

		// a preset partner list is shown as is, otherwise partners are queried from the database
		if (getPartnerList() != null && !getPartnerList().isEmpty()) {

			adapter = new OrmListRecyclerAdapter<>(getActivity(), OrmPartner.class);

			((OrmListRecyclerAdapter<OrmPartner>) adapter).setSelectStatement(new OrmListSelectStatement<OrmPartner>() {

				@Override public List<OrmPartner> select(List<OrmPartner> list) throws Exception {
					// Ignores the incoming list and always returns the preset partnerList, so the
					// rows are exactly the ones the caller passed.
					return getPartnerList();
				}
			});
			((OrmListRecyclerAdapter<OrmPartner>) adapter).setSearchingStatement(new OrmListSearchStatement<OrmPartner>() {

				@Override public List<OrmPartner> search(List<OrmPartner> list) throws Exception {

					if (this.conditions != null && this.conditions.text() != null && !this.conditions.text().isEmpty()) {
						// The search text is used as a regular expression and matched with find(),
						// so it can hit anywhere in the string form; for example "iv" matches
						// "Ivanov" because case is ignored.
						return FluentIterable.from(list).filter(input -> {
							String s = conditions.text();
							// Null partners never match and are dropped from the filtered list.
							if (input == null || s == null || s.isEmpty()) return false;
							Pattern pattern = Pattern.compile(s, Pattern.CASE_INSENSITIVE);
							String str = StringHelper.toString(input);
							Matcher matcher = pattern.matcher(str);
							return matcher.find();
						}).toList();
					}

					return list;
				}
			});
		} else {

			adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmPartner.class);

			((OrmQueryRecyclerAdapter<OrmPartner>) adapter).setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmPartner, UUID>>() {
				@Override public QueryBuilder<OrmPartner, UUID> select(QueryBuilder<OrmPartner, UUID> builder) throws Exception {
					// No filter is applied, so deleted rows are not excluded here, unlike in the
					// partner list.
					return builder;
				}
			});
			((OrmQueryRecyclerAdapter<OrmPartner>) adapter).setSearchingStatement(new OrmQuerySearchStatement<OrmPartner>() {

				@Override public QueryBuilder<OrmPartner, UUID> search(QueryBuilder<OrmPartner, UUID> builder) throws Exception {

					if (this.conditions != null && this.conditions.text() != null && !this.conditions.text().isEmpty()) {
						// The text is wrapped in wildcards only at its ends and spaces stay
						// literal, so "ivan pet" matches only names containing that exact
						// substring.
						builder.selectRaw("id").where().like("search_name", new SelectArg("%" + conditions.text() + "%"));
					}
					return builder;
				}
			});
		}

		adapter.setViewFactory(new PartnerViewFactory());
		adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmPartner>() {

			@Override public void onClick(OrmPartner element, View view, int position) {
				if (element.getElementType() == OrmCatalog.ElementType.ELEMENT) {
					OrmActivity ormActivity = getOrmActivity();
					// If the fragment has no host activity at tap time, the tap does nothing.
					if (ormActivity != null) {
						Bundle bundle = new Bundle();
						BundleHelper.put(null, bundle, "object", element);
						Intent intent = new Intent();
						intent.putExtras(bundle);
						ormActivity.setResult(Activity.RESULT_OK, intent);
						ormActivity.finish();
					}
				}
			}

			@Override public void onLongClick(OrmPartner element, View view, int position) {
				// Long taps on groups are ignored; only elements open the partner card.
				if (element.getElementType() == OrmCatalog.ElementType.ELEMENT) {
					Bundle bundle = new Bundle();
					BundleHelper.put(getActivity(), bundle, "object", element);
					Intent intent = new Intent(getContext(), PartnerActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

		setAdapter(adapter);
	}

	@Override public void onServiceCallback(int tag, Intent intent, int resultCode, Bundle payload) {
		// Unlike the partner list, super handles the callback first and the reload happens for any
		// result code, as long as the command is a GetCommand.
		super.onServiceCallback(tag, intent, resultCode, payload);

		if (SyncService.instance().check(intent, GetCommand.class)) {
			getAdapter().reload().subscribe(new DisposableReloadObserver());
		}
	}
}
