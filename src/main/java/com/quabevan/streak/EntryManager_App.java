/*
 * Adapts EntryManagerL for this app by creating app-specific managers and preference helpers. It
 * also adds two sort modes for EntryObject_LastTime entries, "perfdate" and "overdue", whose
 * direction comes from calcSignMultFromSortMode. getCustomSortComparator returns null for any
 * other mode.
 */
package com.quabevan.streak;

import com.quabevan.codybones.CodyBonesPreferenceHelper;
import com.quabevan.codybones.ETimerManager;
import com.quabevan.codybones.EntryManager;
import com.quabevan.codybones.EntryManagerL;
import com.quabevan.codybones.EntryObject;
import com.quabevan.codybones.EntryObjectListA;
import com.quabevan.codybones.EntryObject_LastTime;

import java.util.Comparator;

public class EntryManager_App extends EntryManagerL {

	public EntryManager_App(){
		super();
	}

	@Override
	public EntryManager makeEntryManager(){
		return new EntryManager_App();
	}
	@Override
	public CodyBonesPreferenceHelper makePreferenceHelper() { return new PreferenceHelper_App(); }


	@Override
	public Comparator<EntryObject> getCustomSortComparator(String SortMode){
		Comparator<EntryObject> selcomp = null;
		// Each difference below is multiplied by this value before signum, so a negative
		// multiplier reverses the order.
		final int signmult = EntryObjectListA.calcSignMultFromSortMode(SortMode);

		if (EntryObjectListA.doesSortModeMatchAscDesc(SortMode,"perfdate")) {
			selcomp = new Comparator<EntryObject>() {
				@Override
				public int compare(EntryObject lhs, EntryObject rhs) {
					// Any result other than 2 is used as the final order, and only 2 lets the
					// casts below go ahead.
					int prelimcheck = prelimComparatorCheck(lhs,rhs,EntryObject_LastTime.class);
					// catches nulls and other "can't do work" situations, to provide a standard and deterministic ordering of objects
					if (prelimcheck != 2)
						return prelimcheck;

					EntryObject_LastTime lhsO = (EntryObject_LastTime) lhs;
					EntryObject_LastTime rhsO = (EntryObject_LastTime) rhs;

					long time_diff = (lhsO.get_lasttime() - rhsO.get_lasttime())*signmult;
					return Long.signum(time_diff);
				}
			};
		}
		else if (EntryObjectListA.doesSortModeMatchAscDesc(SortMode,"overdue")) {
			// The time is read once, when the comparator is built, so every comparison in one sort
			// measures overdue time against the same moment.
			final long curtime = ETimerManager.get_nowtime();
			selcomp = new Comparator<EntryObject>() {
				@Override
				public int compare(EntryObject lhs, EntryObject rhs) {
					int prelimcheck = prelimComparatorCheck(lhs,rhs,EntryObject_LastTime.class);
					// catches nulls and other "can't do work" situations, to provide a standard and deterministic ordering of objects
					if (prelimcheck != 2)
						return prelimcheck;

					EntryObject_LastTime lhsO = (EntryObject_LastTime) lhs;
					EntryObject_LastTime rhsO = (EntryObject_LastTime) rhs;

					long lhs_overdue_time = lhsO.calcDurationOverdue(curtime);
					long rhs_overdue_time = rhsO.calcDurationOverdue(curtime);
					long lhs_compare_val = lhs_overdue_time;
					long rhs_compare_val = rhs_overdue_time;

					// An entry that is not overdue (0) sorts after any overdue one whatever
					// signmult is, because the early returns bypass the multiplier. When neither
					// is overdue, the last times are negated: with 200 against 100, -200 minus
					// -100 is -100, so with a positive multiplier the most recent entry comes
					// first.
					if ((lhs_overdue_time == rhs_overdue_time) && (lhs_overdue_time == 0L)) {
						// if neither is overdue, order by last seen, most recent first
						lhs_compare_val = -1 * lhsO.get_lasttime();
						rhs_compare_val = -1 * rhsO.get_lasttime();
					}
					else if (lhs_overdue_time == 0L) {
						return 1;
					}
					else if (rhs_overdue_time == 0L) {
						return -1;
					}

					// For example, overdue times of 300 and 100 with a multiplier of 1 give 200,
					// signum 1, so the entry that is less overdue comes first.
					long time_diff = (lhs_compare_val - rhs_compare_val)*signmult;
					return Long.signum(time_diff);
				}
			};
		}

		return selcomp;
	}

}
