/*
 * Sorts the list in place for a named mode. The manager's custom comparator is tried first. If
 * there is none, "user" and "custom" keep the current order, while "alpha" and "datemod", each
 * with an optional _asc or _desc suffix, get built-in comparators. Both built-in comparators defer
 * to the manager's preliminary check, which decides the order unless it returns 2.
 */
package com.quabevan.codybones;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

// This is an arraylist of entry objects, with support for sorting by mode

public class EntryObjectListA extends ArrayList<EntryObject> {

    public void doSort(String sortbyMode, final EntryManagerL emanager) {
        // A null mode fails at the equals calls below when the manager has no comparator for it.
        Comparator<EntryObject> custom = emanager.getCustomSortComparator(sortbyMode);
        if (custom == null) {
            if (sortbyMode.equals("user") || sortbyMode.equals("custom")) {
                // no need to sort; we use index itself
                return;
            }
            else if (doesSortModeMatchAscDesc(sortbyMode, "alpha")) {
                // after the preliminary check, sort case-insensitively by alpha text, ascending unless _desc
                final int signmult = calcSignMultFromSortMode(sortbyMode);
                custom = new Comparator<EntryObject>() {
                    public int compare(EntryObject o1, EntryObject o2) {
                        int result = emanager.prelimComparatorCheck(o1, o2);
                        // The preliminary result is returned unchanged, so _desc does not reverse
                        // it; only the text or time comparison is flipped.
                        if (result != 2) return result;

                        String alphaStr1 = o1.get_alphaSortText();
                        String alphaStr2 = o2.get_alphaSortText();
                        // Example: "apple" against "Banana" compares "APPLE" with "BANANA", which
                        // is negative, so apple comes first; with _desc the sign flips.
                        result = alphaStr1.toUpperCase().compareTo(alphaStr2.toUpperCase()) * signmult;
                        return result;
                    }
                };
            }
            else if (doesSortModeMatchAscDesc(sortbyMode, "datemod")) {
                final int signmult = calcSignMultFromSortMode(sortbyMode);
                custom = new Comparator<EntryObject>() {
                    public int compare(EntryObject o1, EntryObject o2) {
                        int result = emanager.prelimComparatorCheck(o1, o2);
                        if (result != 2) return result;

                        long time1 = o1.get_timestamp_edited();
                        long time2 = o2.get_timestamp_edited();
                        // Long.signum keeps the result within -1 to 1 without narrowing the long
                        // difference to int. Example: edited times 5000 and 2000 under _desc give
                        // 3000 times -1, so the result is -1 and the newer entry sorts first.
                        long delta_time = (time1-time2) * signmult;
                        return Long.signum(delta_time);
                    }
                };
            }
            else {
                custom = emanager.getCustomSortComparator(sortbyMode);
            }
        }

        // Collections.sort is stable, so entries the comparator treats as equal keep their
        // previous relative order.
        if (custom != null) Collections.sort(this, custom);
        else EntryManagerL.logError("Unsupported sort mode: " + sortbyMode);
    }

    // -------------------------------------------------------------------------------------------
    // global sort utility methods
    // -------------------------------------------------------------------------------------------

    public static boolean doesSortModeMatchAscDesc(String sortbyMode, String targetMode)
    {
        // Valid modes can be <base>, <base>_asc or <base>_desc
        if (sortbyMode.equals(targetMode)) return true;

        // Matching is exact: "alpha_desc" matches the base "alpha", but "alphabetical" does not.
        if (sortbyMode.equals(targetMode + "_asc")) return true;
        if (sortbyMode.equals(targetMode + "_desc")) return true;

        return false;
    }

    /**
     * Any mode containing "_desc" anywhere gives -1; every other mode, including one with no
     * suffix, gives 1.
     */
    public static int calcSignMultFromSortMode(String sortbyMode)
    {
        // _desc is reverse, otherwise foward
        if (sortbyMode.contains("_desc")) return -1;
        else return 1;
    }
}
