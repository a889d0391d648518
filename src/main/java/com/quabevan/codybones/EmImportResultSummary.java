/*
 * Counts the outcomes of one import in five counters, plus an optional source hint, and turns them
 * into a short sentence. The inc_ methods add to the counters, the hasChanged methods test them,
 * and calcImportSummaryString builds the text. In that text, structural and state-only updates
 * share a single "modified" count.
 */
package com.quabevan.codybones;

public class EmImportResultSummary {
//***** - - - - - - - - - - - - - - - - - - - -

    // ---- fields
    int counter_added;
    int counter_updatedstructure; // import updates to existing items that modify the structure
    int counter_updatedstate; // import updates to existing items that are only local state differences
    int counter_deleted;
    int counter_undeleted;
    String sourcehint;

    EmImportResultSummary()
    {
        initvalues();
    }

    /**
     * Resets all counters to zero and the hint to empty, so one instance can be reused for another
     * import.
     */
    public void initvalues()
    {
        counter_added=0;
        counter_updatedstructure=0;
        counter_updatedstate=0;
        counter_deleted=0;
        counter_undeleted=0;
        sourcehint="";
    }

    public void inc_added() {
        counter_added++;
    }
    public void inc_updated_structure()
    {
        counter_updatedstructure++;
    }
    public void inc_updated_state()
    {
        counter_updatedstate++;
    }
    public void inc_deleted() {
        counter_deleted++;
    }
    public void inc_undeleted() {
        counter_undeleted++;
    }

    /**
     * old_result must not be null. The joiner goes only between two parts, so building from ""
     * never starts with a separator.
     */
    public static String add_stringline(String old_result, String new_line, String joiner) {

        String result = old_result;

        if(!old_result.equals("")) {
            // at this point, old_result is not empty, so we must join
            result = old_result + joiner + new_line; // i.e. "1 item added" + ", " + "2 items modified"
        } else {
            // old_result *is* empty, so just output the new line
            result = new_line;
        }

        return(result);
    }

    public void set_sourcehint(String inSource) {

        sourcehint = inSource;
    }

    /**
     * State-only updates are left out here; hasChangedData covers them.
     */
    public boolean hasChangedStructure() {
        return (counter_added + counter_updatedstructure + counter_deleted + counter_undeleted) > 0;
    }

    public boolean hasChangedData() {
        return (counter_updatedstate) > 0;
    }

    public boolean hasChangedAny() {
        return (counter_updatedstate + counter_added + counter_updatedstructure + counter_deleted + counter_undeleted) > 0;
    }

    /**
     * Example with added=1, updatedstructure=1, updatedstate=1, the rest 0, showZero false, joiner
     * ", " and terminator ".": the result is "1 item added, 2 items modified." If every counter is
     * zero and showZero is false, the result is "" and the terminator is not added.
     */
    public String calcImportSummaryString(boolean showZero, String joiner, String terminator) {

        String result = "";

        result = add_stringline_counter(result, counter_added, "added", showZero, joiner);
        result = add_stringline_counter(result, counter_updatedstructure + counter_updatedstate, "modified", showZero, joiner);
        result = add_stringline_counter(result, counter_deleted, "deleted", showZero, joiner);
        result = add_stringline_counter(result, counter_undeleted, "undeleted", showZero, joiner);

        // if any output, add terminator (i.e. ".")
        if(!result.equals(""))
        {
            result = result + terminator;
        }

        return(result);
    }

    public String add_stringline_counter(String old_result, int actual_count, String word, boolean showZero, String joiner) {

        String result = old_result;

        if((actual_count > 0)||(showZero==true)) {
            // Any count except 1 is plural, so 0 gives "0 items".
            String itemsword = (actual_count != 1) ? "item" + "s" : "item";
            result = add_stringline(result, Integer.toString(actual_count) + " " + itemsword + " " + word, joiner);
        }

        return(result);

    }

    /**
     * Returns the hint with a leading " from " so callers can append it straight after a word. The
     * hint must not be null, because equals is called on it.
     */
    public String get_sourcehint_withSpacing() {

        if(this.sourcehint.equals(""))
        {
            return("");
        }

        return(" from " + this.sourcehint);

    }

}
