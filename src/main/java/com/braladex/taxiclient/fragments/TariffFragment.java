/*
 * Builds a check list of the offers in the session's item store and keeps each item's checked flag
 * in selectedTariffs, which is given to the ChoiceAdapter. The first checks come from the
 * session's semicolon-separated selectedIds, or, when those are empty, from the first item of each
 * group. fillTariffs runs again on status 6 and drops any choices that have not been saved.
 */
package com.braladex.taxiclient.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import app.ui.adapter.ChoiceAdapter;
import app.core.ItemStore;
import app.core.ItemStore.Item;
import app.core.LayoutRes;
import app.core.StringRes;
import app.core.TaxiApp;
import app.core.ViewIds;
import app.core2.AppContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Multi-choice list of tariffs. The selection is written to the order when onBackPressed is called.
 */
public class TariffFragment extends BaseContentFragment {
	@Override
	protected ContentConfig createConfig() {
		ContentConfig res = new ContentConfig();
		res.layoutId = LayoutRes.fragment_tariff;
		res.titleId = StringRes.title_tariffs;
		res.showBack = true;
		return res;
	}

	ListView tariffList;
	/**
	 * Maps each store item to its checked flag. The map order is not the list order; the list
	 * order comes from allItemsSorted.
	 */
	HashMap<Item, Boolean> selectedTariffs = new HashMap<Item, Boolean>();

	@Override
	protected void onContentInflated(View contentView) {
		super.onContentInflated(contentView);
		tariffList = contentView.findViewById(ViewIds.listTariffs);
		fillTariffs();
	}

	private void fillTariffs() {
		// The adapter is removed and the map cleared first, so a rerun starts with nothing
		// selected.
		tariffList.setAdapter(null);
		selectedTariffs.clear();

		ItemStore store = TaxiApp.session.getOrCreateSession().offers;
		// With no item store the list and the selection stay empty.
		if (store == null)
			return;


		for (Item item : store.allItemsSorted()) {
			// Every item starts unchecked, so the map holds the whole store even when no id
			// matches.
			selectedTariffs.put(item, false);
		}

		if (!TextUtils.isEmpty(TaxiApp.session.getOrCreateSession().selectedIds)) {
			String[] ids = TaxiApp.session.getOrCreateSession().selectedIds.split(";");
			for (String id : ids) {
				// Ids with no matching item are skipped. Example: with selectedIds "a;b" and only
				// a in the store, only a is checked.
				Item item = store.findItemById(id);
				if (item != null)
					selectedTariffs.put(item, true);
			}
		} else {
			for (Item item : store.firstItemOfEachGroup()) {
				selectedTariffs.put(item, true);
			}
		}

		ChoiceAdapter adapter = new ChoiceAdapter(getActivity(), store.allItemsSorted(), selectedTariffs);
		tariffList.setAdapter(adapter);
	}

	@Override
	public boolean onBackPressed() {
		ArrayList<Item> items = new ArrayList<ItemStore.Item>();
		// Checked items are collected in the HashMap's iteration order, not in list order.
		for (Map.Entry<Item, Boolean> entry : selectedTariffs.entrySet()) {
			if (entry.getValue())
				items.add(entry.getKey());
		}
		// Blocks leaving with nothing selected: true tells the activity the press is consumed. An
		// empty store passes and stores an empty list.
		if (selectedTariffs.size() > 0 && items.size() == 0) {
			AppContext.showToastOnMain("Необходимо выбрать хотя бы один тариф");
			return true;
		}
		// The session gets its own copy of the list of checked items.
		TaxiApp.session.getOrCreateSession().selectOptions(new ArrayList<ItemStore.Item>(items));
		return super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStatusChanged(int status) {
		super.onStatusChanged(status);
		switch (status) {
		case 6:
			fillTariffs();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
