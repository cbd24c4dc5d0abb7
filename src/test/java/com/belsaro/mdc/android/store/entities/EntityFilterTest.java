/*
 * Specifies the query language of EntityFilter.filterRecord by example, against one fixed record.
 * Plain key/value pairs must all match, $and and $or combine sub-filters, and a nested map applies
 * comparison operators to a field. Malformed filters are expected to throw EntityException with an
 * exact message. map and list build the mutable HashMap and ArrayList values the filter receives.
 */
package com.belsaro.mdc.android.store.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class EntityFilterTest {

    /**
     * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException on
     * keyValues[i + 1].
     */
    private static HashMap<String, Object> map(Object... keyValues) {
        HashMap<String, Object> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    private static ArrayList<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Holds an int, a double, a boolean and an empty string, so each operand type and $empty can
     * be tested; no field is named missing, which lets absent fields be tested.
     */
    private final Map<String, Object> mRecord = map("name", "Anna", "age", 25, "score", 7.5, "active", true, "note", "");

    private boolean matches(HashMap<String, Object> filter) throws EntityException {
        return EntityFilter.filterRecord(mRecord, filter);
    }

    @Test
    public void emptyFiltersMatchEverything() throws Exception {
        assertTrue(EntityFilter.filterRecord(mRecord, null));
        assertTrue(matches(map()));
        assertTrue(matches(map("$and", list())));
        // An empty $or has no branch that matches, so it is false, while an empty $and is true.
        assertFalse(matches(map("$or", list())));
    }

    @Test
    public void fieldsCombineWithAndOr() throws Exception {
        assertTrue(matches(map("name", "Anna", "active", true)));
        assertFalse(matches(map("name", "Anna", "age", 30)));
        assertTrue(matches(map("$or", list(map("name", "Bob"), map("age", 25)))));
        assertFalse(matches(map("$and", list(map("name", "Anna"), map("age", map("$gt", 25))))));
        // $empty holds for an empty string and for an absent field, and $nempty holds for a
        // non-empty value.
        assertTrue(matches(map("note", "$empty", "missing", "$empty", "name", "$nempty")));
    }

    @Test
    public void comparisonsUseTheOperandType() throws Exception {
        assertTrue(matches(map("age", map("$ge", 25))));
        assertFalse(matches(map("age", map("$lt", 25))));
        // The int field and the long operand compare by value, so 25 <= 25L holds.
        assertTrue(matches(map("age", map("$le", 25L))));
        assertTrue(matches(map("score", map("$gt", 7.4))));
        // The double field compares with an int operand: 7.5 > 7.
        assertTrue(matches(map("score", map("$gt", 7))));
        // Two operators bound the one field.
        assertTrue(matches(map("age", map("$gt", 18, "$lt", 30))));
        assertTrue(matches(map("name", map("$ne", "Bob"))));
        // A missing field sorts below every value.
        assertTrue(matches(map("missing", map("$lt", 0))));
        assertFalse(matches(map("missing", map("$gt", 0))));
    }

    @Test
    public void likeInAndBetween() throws Exception {
        assertTrue(matches(map("name", map("$like", "A%"))));
        assertTrue(matches(map("name", map("$like", "An_a"))));
        assertTrue(matches(map("name", map("$like", "%a"))));
        // Without a wildcard the pattern must match the whole text, so Ann does not match Anna.
        assertFalse(matches(map("name", map("$like", "Ann"))));
        assertTrue(matches(map("name", map("$nlike", "B%"))));
        // A backslash makes the % that follows it a literal character.
        assertTrue(EntityFilter.like("50%", "50\\%"));
        // After a % the literal may come again later, and the end of the pattern is the end of the text.
        assertTrue(matches(map("name", map("$like", "An%n%"))));
        assertTrue(EntityFilter.like("Banana", "%a"));
        // %bc fails on abcd because bc is not at the end of the text.
        assertFalse(EntityFilter.like("abcd", "%bc"));
        // $in matches the int 25 against the long 25L across number types.
        assertTrue(matches(map("age", map("$in", list(1, 25L)))));
        assertTrue(matches(map("name", map("$nin", list("Bob", "Carl")))));
        assertTrue(matches(map("age", map("$bw", list(18, 25)))));
        // $bw is inclusive (25 lies in 18..25), and with reversed bounds it matches nothing.
        assertFalse(matches(map("age", map("$bw", list(30, 18)))));
    }

    @Test
    public void malformedFiltersThrow() {
        assertFilterError("Operator $regex not valid for field x", map("name", map("$regex", "x")));
        assertFilterError("$bw should have 2 length for $bw operation", map("age", map("$bw", list(1, 2, 3))));
        assertFilterError("$like should have a string field, found 1", map("name", map("$like", 1)));
        assertFilterError("$in should have a string or number field, found null", map("missing", map("$in", list(1))));
        assertFilterError("$gt should have a string or number field, found true", map("age", map("$gt", true)));
        // A field whose value is a list is neither a plain value nor an operator map.
        assertFilterError("Filter [1] is not valid", map("age", list(1)));
        // An empty operator map is rejected, unlike an empty top-level filter.
        assertFilterError("Filter {} is empty", map("name", map()));
    }

    private void assertFilterError(String message, HashMap<String, Object> filter) {
        assertEquals(message, assertThrows(EntityException.class, () -> matches(filter)).getMessage());
    }
}
