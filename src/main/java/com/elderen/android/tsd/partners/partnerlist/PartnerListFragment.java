/*
 * Shows the partner catalog as a grid of non-deleted partners and groups, with text search and,
 * when the DAO allows it, actions to create an element or a group. onCreate sets up the query
 * adapter, the row factory, click handling and the empty-state view, calls super.onCreate, then
 * adds the create actions. A short tap on an element either returns it to the calling activity,
 * when the parent value "selection" is true, or opens its card. The adapter reloads when a sync
 * GetCommand reports result code 0, or when a create screen started with ACTIVITY_REQUEST_CREATE
 * returns RESULT_OK.
 */
package com.elderen.android.tsd.partners.partnerlist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.shared.activities.CatalogGroupDetailActivity;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.core.types.OrmMap;
import com.elderen.android.sdk.shared.adapters.DisposableReloadObserver;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.search.OrmQuerySearchStatement;
import com.elderen.android.sdk.shared.adapters.select.OrmQuerySelectStatement;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmAction;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.partners.partner.PartnerActivity;
import com.elderen.android.tsd.partners.shared.PartnerViewFactory;

import java.sql.SQLException;
import java.util.UUID;

public class PartnerListFragment extends OrmGridFragment<OrmPartner> {

	/**
	 * Request code shared by both create actions; onFragmentResult matches it to reload the list
	 * after something is created.
	 */
	private final static int ACTIVITY_REQUEST_CREATE = 0;

	/**
	 * Reads the "selection" flag from the parent's values and falls back to false, so taps open
	 * cards unless the parent set the flag.
	 */
	private boolean isSelection() {
		return getParentValue("selection", false);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override public void onCreate(Bundle inState) {

		// The raw constructor is why the unchecked and rawtypes warnings are suppressed; the
		// adapter is fully configured before setAdapter is called below.
		OrmQueryRecyclerAdapter<OrmPartner> adapter = new OrmQueryRecyclerAdapter(getActivity(), OrmPartner.class);
		adapter.setViewFactory(new PartnerViewFactory());
		adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmPartner>() {

			@Override
			public void onClick(OrmPartner partner, View view, int position) {

				// Group rows ignore a short tap, so only ELEMENT rows return a result or open a
				// card.
				if (partner.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
					Bundle bundle = new Bundle();
					BundleHelper.put(null, bundle, "object", partner);

					// In selection mode the bundle becomes the result intent and the host activity
					// finishes, which hands the partner to the caller under the key "object".
					if (isSelection()) {
						Intent intent = new Intent();
						intent.putExtras(bundle);
						getOrmActivity().setResult(Activity.RESULT_OK, intent);
						getOrmActivity().finish();
					} else {
						Intent intent = new Intent(getActivity(), PartnerActivity.class);
						intent.putExtras(bundle);
						PartnerListFragment.this.startActivity(intent);
					}
				}
			}

			// A long tap always opens the card, or the group form for a group, even in selection mode.
			@Override
			public void onLongClick(OrmPartner partner, View view, int position) {

				Bundle bundle = new Bundle();
				BundleHelper.put(null, bundle, "object", partner);
				Intent intent = new Intent(getActivity(), partner.getElementType().equals(OrmCatalog.ElementType.ELEMENT) ? PartnerActivity.class : CatalogGroupDetailActivity.class);
				intent.putExtras(bundle);
				PartnerListFragment.this.startActivity(intent);
			}
		});
		adapter.setSelectStatement(new OrmQuerySelectStatement<OrmPartner>() {

			@Override public QueryBuilder<OrmPartner, UUID> select(QueryBuilder<OrmPartner, UUID> builder) throws Exception {
				// Rows whose deleted column is true are left out of the list.
				builder.where().eq("deleted", false);
				return builder;
			}
		});
		adapter.setSearchingStatement(new OrmQuerySearchStatement<OrmPartner>() {

			@Override public QueryBuilder<OrmPartner, UUID> search(QueryBuilder<OrmPartner, UUID> builder) throws Exception {
				// Missing or empty search text leaves the query unfiltered; otherwise the text
				// goes in as a bound SelectArg, so "ivan pet" becomes the pattern "%ivan%pet%" and
				// matches names holding both words in that order.
				if (conditions != null && conditions.text() != null && !conditions.text().isEmpty()) {
					// spaces act as wildcards between words
					builder.where().like("search_name", new SelectArg("%" + conditions.text().replace(" ", "%") + "%"));
				}
				return builder;
			}
		});
		// Group rows are shown in the grid, which is why both click handlers branch on the element
		// type.
		setShowGroups(true);
		setAdapter(adapter);

		// The empty state reuses this fragment's title: once as is in the title, and lowercased in
		// the subtitle.
		setEmptyAdapter(new DefaultEmptyAdapter() {
			@Override public Drawable getIcon() {
				return new IconicsDrawable(ElderenPlatform.instance().getContext())
						.icon(CommunityMaterial.Icon.cmd_account_multiple)
						.color(getColor())
						.sizeDp(100);
			}

			@Override public String getTitle() {
				return getString(R.string.format_empty_title, PartnerListFragment.this.getTitle());
			}

			@Override public String getSubtitle() {
				return getString(R.string.format_msg_empty_description, PartnerListFragment.this.getTitle().toLowerCase());
			}
		});

		// super.onCreate runs after the adapter and empty adapter are set, and before the create
		// actions are added.
		super.onCreate(inState);

		// Stays false if the DAO lookup throws, so on a database error no create actions are
		// offered.
		boolean isCreating = false;

		try {
			isCreating = ((PartnerDao) ProjectHelper.instance().getDao(OrmPartner.class)).canCreate();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (isCreating) {
			addAction(new OrmAction() {
				@Override public String getTitle() {
					return PartnerListFragment.this.getString(R.string.msg_create_element);
				}

				@Override public void onActionClicked() {

					OrmPartner object = null;

					try {
						object = ((PartnerDao) ProjectHelper.instance().getDao(OrmPartner.class)).newElement();
						// The new element is placed under the group currently open in the grid.
						object.setParent(getCurrentParent());
						Bundle bundle = new Bundle();
						BundleHelper.put(null, bundle, "object", object);
						Intent intent = new Intent(getContext(), PartnerActivity.class);
						intent.putExtras(bundle);
						// Started for a result with ACTIVITY_REQUEST_CREATE, so a RESULT_OK return
						// from the card reloads the list through onFragmentResult.
						startActivityForResult(intent, ACTIVITY_REQUEST_CREATE);
					} catch (SQLException e) {
						e.printStackTrace();
						// On failure nothing is opened; the error is shown as a long toast with
						// the exception's localized message.
						Toast.makeText(getContext(), getString(R.string.error) + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
					}
				}
			});

			addAction(new OrmAction() {
				@Override public String getTitle() {
					return PartnerListFragment.this.getString(R.string.msg_create_group);
				}

				@Override public void onActionClicked() {

					OrmPartner object = null;

					try {
						// Same flow as the element action, but builds a group and opens the group
						// detail screen.
						object = ((PartnerDao) ProjectHelper.instance().getDao(OrmPartner.class)).newGroup();
						object.setParent(getCurrentParent());
						Bundle bundle = new Bundle();
						BundleHelper.put(null, bundle, "object", object);
						Intent intent = new Intent(getContext(), CatalogGroupDetailActivity.class);
						intent.putExtras(bundle);
						startActivityForResult(intent, ACTIVITY_REQUEST_CREATE);
					} catch (SQLException e) {
						e.printStackTrace();
						Toast.makeText(getContext(), getString(R.string.error) + ": " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {

		// The grid view returned by super is placed inside content_container of the fragment_list
		// layout; if super returns null, the bare layout is returned.
		View view = inflater.inflate(R.layout.fragment_list, container, false);
		View gridView = super.onCreateView(inflater, container, inState);

		if (gridView != null) {
			((ViewGroup) view.findViewById(R.id.content_container)).addView(gridView);
		}

		return view;
	}

	/**
	 * Resolved through the platform context rather than the fragment's own, so it does not need
	 * this fragment to be attached.
	 */
	@Override public String getTitle() {
		return ElderenPlatform.instance().getContext().getString(R.string.menu_item_partner_list);
	}

	@SuppressWarnings("unchecked")
	@Override public void onServiceCallback(int tag, Intent intent, int resultCode, Bundle payload) {
		// Only result code 0 triggers a reload, and only when the finished command is a
		// GetCommand.
		if (resultCode == 0) {
			if (SyncService.instance().check(intent, GetCommand.class)) {
				getAdapter().reload().subscribe(new DisposableReloadObserver());
			}
		}
	}

	@Override public void onFragmentResult(int tag, int resultCode, OrmMap<String, Object> bundle) {

		// Reload only on RESULT_OK for the create request code; cancelled create screens leave the
		// list unchanged.
		if (tag == ACTIVITY_REQUEST_CREATE && resultCode == Activity.RESULT_OK) {
			getAdapter().reload().subscribe(new DisposableReloadObserver());
		}
	}
}
