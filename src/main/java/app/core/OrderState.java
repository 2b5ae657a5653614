/*
 * Holds the order draft: the pickup point (mainSegment), further stops, server offers and the
 * selection among them, the chosen time, extras and the payment mode. The selection is kept as a
 * ";"-joined string built from Item objects via TextUtils.join; getSelectedOptions matches those
 * pieces against item.id on every call, so pieces with no matching offer drop out. After a price
 * reply, updateSelectedIds and then updateEarliestTime derive selection and time from the new
 * offers. Selection changes are persisted through dataManager's selected and unselected tariff
 * sets, which updateSelectedIds falls back on.
 */
package app.core;

import android.text.TextUtils;

import app.util.Plurals;
import com.braladex.taxiclient.utils.DateFormats;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class OrderState implements Serializable {

	/**
	 * Pickup point; null after the no-arg constructor. canSubmit and getTimezoneMinutes check for
	 * null, but hasRequiredInfo needs it set.
	 */
	public Address mainSegment;
	
	public ArrayList<Address> segments = new ArrayList<>();
	
	public String selectedIds = "";

	/**
	 * UTC time shown by getFormattedTime. updateEarliestTime only ever moves it forward.
	 */
	public long earliestTime;
	
	/**
	 * Null until a price reply arrives; isValid and getSelectedOptions guard against that.
	 */
	public ItemStore offers;
	
	public String label = "";
	
	public boolean active = true;
	
	// individual extras
	public HashMap<String, Order.OrderLine> extras = new HashMap<>();
	
	public CardBinding card;
	
	/**
	 * 2 when extended payment is on and a card is selected, 1 otherwise.
	 */
	public int mode = 1;
	
	/**
	 * Moves earliestTime to the smallest common time that is not earlier than it. Example:
	 * earliestTime 100 and times [90, 150, 120] give 120. If every time is earlier, or the times
	 * are empty because options disagree, it stays unchanged.
	 */
	public void updateEarliestTime() {
		if (!isValid())
			return;
		List<Long> times = getCommonTimes();
		if (times == null || times.size() == 0)
			return;
		long newTime = Long.MAX_VALUE;
		for (long other : times)
			if (other < newTime && other >= earliestTime) {
				newTime = other;
			}
		
		if (newTime != Long.MAX_VALUE)
			earliestTime = newTime;
	}
	
	
	public OrderState() {
		initPaymentMode();
	}
	
	/**
	 * With reversed and at least two points, route A,B,C becomes pickup C with stops B,A. A
	 * one-point route ignores reversed, and an empty route makes get(0) throw. Points are copied
	 * into the draft.
	 */
	public OrderState(Order o, boolean reversed) {

		label = o.comment;
		if (reversed && o.route.size() > 1) {
			mainSegment = o.route.get(o.route.size() - 1).copy();
			for (int i = o.route.size() - 2; i >= 0; i--)
				segments.add(o.route.get(i).copy());
		}
		else {
			mainSegment = o.route.get(0).copy();
			for (int i = 1; i < o.route.size(); i++)
				segments.add(o.route.get(i).copy());
		}

		initPaymentMode();
	}
	
	/**
	 * Without extended support, card and mode keep their current values.
	 */
	public void initPaymentMode() {
		if (TaxiApp.session.isSupportsExtended()) {
			card = TaxiApp.dataManager.getSelectedCard();
			mode = card != null ? 2 : 1;
		}
	}
	
	/**
	 * Works through three tiers, keeping one item per category. First the current ids are matched
	 * against the offers. If none match, the saved picks are used and each remaining group gets
	 * its first non-ignored item. If still nothing is chosen, the first item of each group is
	 * taken.
	 */
	public void updateSelectedIds() {
		if (!isValid()) {
			this.selectedIds = "";
			return;
		}
		
		HashMap<String, ItemStore.Item> selected = new HashMap<>();
		String[] selectedIds = this.selectedIds.split(";");
		for (List<ItemStore.Item> group : offers.itemsByGroup.values())
			for (ItemStore.Item item : group)
				for (String id : selectedIds)
					if (TextUtils.equals(id, item.id)) {
						selected.put(item.category, item);
						break;
					}

		if (selected.size() == 0) {
			HashSet<String> saved = TaxiApp.dataManager.getSelectedTariffs();
			HashSet<String> ignored = TaxiApp.dataManager.getUnselectedTariffs();
			
			// check saved selection
			for (ItemStore.Item item : offers.allItemsSorted())
				if (saved.contains(item.id))
					selected.put(item.category, item);
			
			for (Map.Entry<String, ArrayList<ItemStore.Item>> entry : offers.itemsByGroup.entrySet())
				if (!selected.containsKey(entry.getKey()))
					for (ItemStore.Item item : entry.getValue())
						if (!ignored.contains(item.id)) {
							selected.put(item.category, item);
							break;
						}
					
		}
		
		// select first item of each category
		if (selected.size() == 0) {
			for (ItemStore.Item item : offers.firstItemOfEachGroup()) {
				selected.put(item.category, item);
			}
		}
		
		// Builds the string from the chosen Item objects, so its pieces are whatever Item.toString
		// returns.
		this.selectedIds = TextUtils.join(";", selected.values());
	}
	
	
	/**
	 * extras whose service matches one of the selected options
	 */
	public ArrayList<Order.OrderLine> getMatchingExtras() {
		// Matches each extra's taxiId against the categories of the selected options.
		HashSet<String> options = new HashSet<>();
		for (ItemStore.Item item : getSelectedOptions())
			options.add(item.category);
		
		ArrayList<Order.OrderLine> result = new ArrayList<>();
		for (Order.OrderLine item : extras.values()) {
			if (options.contains(item.taxiId))
				result.add(item);
		}
		
		return result;
	}
	
	
	/**
	 * Returns null when no selected option has tags, and an empty list when another option's tag
	 * count or values differ. Otherwise it returns main.tags itself. Example: main [10,20] with
	 * another option [20,10] returns main.tags; another option [10,30] returns an empty list.
	 */
	public List<Long> getCommonTimes() {
	
		ArrayList<ItemStore.Item> options = getSelectedOptions();

		ItemStore.Item main = null;
		for (ItemStore.Item item : options) {
			if (item.tags.size() > 0) {
				main = item;
				break;
			}
		}
		
		if (main == null)
			return null;
		
		HashSet<Long> times = new HashSet<>();
		for (Long val : main.tags)
			times.add(val);
		
		for (ItemStore.Item item : options) {
			if (item != main) {
				if (item.tags.size() != main.tags.size())
					return new ArrayList<>();

				for (Long val : item.tags)
					if (!times.contains(val))
						return new ArrayList<>();
			}
		}
		return main.tags;
	}
	
	public CharSequence getDescription() {
		
		// A HashSet collapses duplicate names and gives no fixed order; the label is then appended
		// by joinNonEmpty.
		HashSet<CharSequence> items = new HashSet<>();
		
		// display names of matching extras
		for (Order.OrderLine item : getMatchingExtras())
			items.add(item.getDisplayName());
		
		String result = TextUtils.join(", ", items);
		return Plurals.joinNonEmpty(result, label, ", ");
	}
	
	public String getFormattedTime() {
		return formatTime(earliestTime);
	}
	
	public String formatTime(long timeUTC) {
		return DateFormats.formatOrderTime(timeUTC, getTimezoneMinutes());
	}
	
	/**
	 * selected options sorted by category
	 */
	public ArrayList<ItemStore.Item> getSelectedOptions() {
		// An empty selection falls back to the first item of each group. An id found in several
		// groups is added once per match. The result is sorted by category.
		ArrayList<ItemStore.Item> options = new ArrayList<>();
		
		if (offers == null)
			return options;
		
		if (!TextUtils.isEmpty(this.selectedIds)) {
			String[] selectedIds = this.selectedIds.split(";");
			for (String id : selectedIds) {
				for (List<ItemStore.Item> group : offers.itemsByGroup.values())
					for (ItemStore.Item item : group)
						if (TextUtils.equals(id, item.id)) {
							options.add(item);
						}
			}
		}
		else
			options.addAll(offers.firstItemOfEachGroup());
		
		Collections.sort(options, new Comparator<ItemStore.Item>() {
			
			@Override
			public int compare(ItemStore.Item first, ItemStore.Item second) {
				return first.category.compareTo(second.category);
			}
		});
		
		return options;
	}
	
	public ArrayList<ItemStore.Item> getValidOptions() {
		ArrayList<ItemStore.Item> result = new ArrayList<>();
		if (!isValid())
			return result;
		return getSelectedOptions();
	}
	
	public long getTimezoneOffset(long timeUTC) {
		return TimeZone.getDefault().getOffset(timeUTC) - getTimezoneMinutes();
	}
	
	public boolean isValid() {
		return this.offers != null && this.offers.itemsByGroup.size() > 0;
	}
	
	/**
	 * проверка на все возможные обязательные поля в последовательности заказа
	 */
	public boolean hasRequiredInfo() {
		// Any one of object name, entrance or position is enough.
		if (mainSegment.hasObjectName())
			return true;
		if (!TextUtils.isEmpty(mainSegment.entrance))
			return true;
		if (mainSegment.hasPosition())
			return true;
		return false;
	}
	
	public boolean isSegmentsComplete() {
		// An empty stop list counts as incomplete, so when requireOrder is set a draft needs at
		// least one further stop.
		if (this.segments == null || this.segments.size() == 0)
			return false;
		for (Address seg : this.segments)
			if (seg == null || !seg.hasAnyData())
				return false;
		return true;
	}
	
	
	/**
	 * возвращает часовой пояс основной точки
	 */
	public long getTimezoneMinutes() {
		if (mainSegment == null)
			return 0;
		City city = mainSegment.cityInfo;
		if (city == null)
			return 0;
		return city.timeZoneOffset;
	}
	
	
	/**
	 * Never returns null. An out-of-range or null slot yields a new empty Address, and an
	 * existing entry comes back through copy(). Store changes back with setSegment.
	 */
	public Address getSegment(int index) {
		Address loc = index < segments.size() ? segments.get(index) : null;
		if (loc == null)
			loc = new Address();
		else
			loc = loc.copy();
		return loc;
	}
	
	/**
	 * Checks run in order: pickup present with data, stops complete if requireOrder, then required
	 * pickup info.
	 */
	public boolean canSubmit() {
		if (mainSegment == null)
			return false;
		if (!mainSegment.hasAnyData())
			return false;
		if (!isSegmentsComplete() && TaxiApp.getSettings().requireOrder)
			return false;
		if (!hasRequiredInfo())
			return false;
		return true;
	}
	
	public void selectOption(ItemStore.Item item) {
		List<ItemStore.Item> items = new ArrayList<>();
		items.add(item);
		selectOptions(items);
	}
	
	/**
	 * Every offered item not passed in, plus earlier ignored ids not passed in now, becomes
	 * ignored. The saved set keeps earlier picks that are not ignored, plus the new items, leaving
	 * out ids for which isFirstWithId holds. Example: group [a,b] and a pick of b ignore a and
	 * store b.
	 */
	public void selectOptions(List<ItemStore.Item> items) {
		if (!isValid())
			return;
		HashSet<String> ignored = new HashSet<>();
		HashSet<String> selected = new HashSet<>();
		for (ItemStore.Item item : items)
			selected.add(item.id);
		for (Map.Entry<String, ArrayList<ItemStore.Item>> entry : offers.itemsByGroup.entrySet())
			for (ItemStore.Item item : entry.getValue())
				if (selected.contains(item.id))
					continue;
				else
					ignored.add(item.id);
		
		// add all user ignored items to ignored list
		for (String id : TaxiApp.dataManager.getUnselectedTariffs())
			if (!selected.contains(id))
				ignored.add(id);
		
		TaxiApp.dataManager.setUnselectedTariffs(ignored);
		
		HashSet<String> selectedIds = new HashSet<>();
		
		for (String prev : TaxiApp.dataManager.getSelectedTariffs())
			if (!ignored.contains(prev) && !offers.isFirstWithId(prev))
				selectedIds.add(prev);
		
		// add selected items to storage except first of each category
		for (ItemStore.Item item : items)
			if (!offers.isFirstWithId(item.id))
				selectedIds.add(item.id);
		
		TaxiApp.dataManager.setSelectedTariffs(selectedIds);
		
		// Replaces the whole selection string with just these items, so selectOption with one item
		// drops picks in other categories.
		this.selectedIds = TextUtils.join(";", items);
	}
	
	/**
	 * Pads with empty Addresses up to the index: with one stop, index 3 adds three entries and
	 * leaves slots 1 and 2 empty.
	 */
	public void setSegment(Address location, int index) {    
		while (segments.size() <= index)
			segments.add(new Address());
		segments.set(index, location);
	}
}
