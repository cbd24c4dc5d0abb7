/*
 * Decides whether a record, given as a map from field name to value, matches a filter tree built
 * from maps and ArrayLists. The public filterRecord returns true straight away for a missing or
 * empty filter; otherwise it hands the tree to the private recursive filterRecord. That method
 * walks the tree: plain field keys look up the record value, operator keys starting with "$" act
 * on the value carried down from their enclosing field, and $and/$or lists recurse with no field
 * value. The operators rely on compare, like, in and between. The verify helpers reject malformed
 * operands with an EntityException before any cast happens.
 */
package com.belsaro.mdc.android.store.entities;

import com.belsaro.android.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EntityFilter {

	public static final String TAG = "ENTITY_FILTER";
	private static final boolean DEBUG = false;
	private static final boolean LIKE_IGNORE_CASE = false;
	

	/**
	 * filterRecord
	 */
	public static boolean filterRecord(Map<String, Object> record, HashMap<String, Object> filter) throws EntityException {
		// Only this entry point accepts a null filter; the private overload reads filter.size()
		// and would throw on null.
		if (filter == null || filter.isEmpty()) { // nessun filtro, return true
			return true;
		} else {
			return filterRecord(record, filter, null);
		}
	}

	
	
	
	/**
	 * typeFromObject
	 */
	private static EntityDataType typeFromObject(Object v) {
		// Picks the comparison type from a value. A null value, or any other class such as a list,
		// ends in UnsupportedOperationException, so callers verify the operand first.
		if (v instanceof Boolean)
			return EntityDataType.BOOL;
		if (v instanceof String)
			return EntityDataType.STRING;
		if (v instanceof Integer || v instanceof Long)
			return EntityDataType.INT;
		if (v instanceof Float || v instanceof Double)
			return EntityDataType.FLOAT;
		throw new UnsupportedOperationException();
	}

	
	
	
	/**
	 * compare
	 */
	private static int compare(EntityDataType t, Object a, Object b) throws EntityException {
		// Both operands are cast according to t, which is taken from the filter value (or from the
		// field value for $in and $bw). The other side must therefore be of a matching class, or
		// the cast fails with ClassCastException.
		if (a != null && b != null) {
			switch (t) {
			case BOOL:
				return Boolean.compare((Boolean) a, (Boolean) b);
			case INT:
				// Integers and longs compare through longValue; a fraction on either side compares
				// as FLOAT, so a Double field of 3.7 stays above an INT filter of 3.
				if (a instanceof Float || a instanceof Double || b instanceof Float || b instanceof Double)
					return compare(EntityDataType.FLOAT, a, b);
				return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
			case FLOAT:
				return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
			case STRING:
				return StringUtils.compareTo(a.toString(), b.toString());
			default:
				throw new UnsupportedOperationException();
			}
		}
		
		// Null sorts below every value and two nulls are equal. A missing field therefore fails
		// $gt 0 but passes $lt 0, and it passes $ne against any non-null operand.
		if (a != null && b == null) 
			return 1;
		
		if (a == null && b != null) 
			return -1;
		
		return 0;
	}
	

	
	/**
	 * like
	 */
	private static boolean like(Object a, Object b) {
		// A non-null field that is not a String fails here with ClassCastException. A null field
		// reaches like(String, String) and never matches.
		return like((String) a, (String) b);
	}

	
	/**
	 * isEmpty
	 */
	private static boolean isEmpty(Object value) {
		// Backs $empty and $nempty: only null and a zero-length string count as empty, so 0, false
		// or " " count as present.
		if (value == null) 
			return true;
		
		if (value instanceof String)
			return ((String)value).length() == 0;
		
		return false;
	}
	
	
	
	
	/** 
	 * like
	 */
	public static boolean like(String s, String p) {
		// Walks the pattern once, with si as the position in s, pi as the position in p, and pc
		// holding the previous pattern character. Matching is case-sensitive because characters
		// are compared with !=. For example, "abc" matches "a_c" and "a%", but fails "ab" because
		// si stops at 2 of 3.
		if (s == null || p == null)
			return false;
		
		int sLen = s.length();
		int pLen = p.length();
		int si = 0;
		int pi = 0;
		char pc = 0;
		boolean eol = false;
		while (pi < pLen) {
			char c = p.charAt(pi);
			// A backslash is skipped by itself, and a % or _ right after it falls to the literal
			// branch, so the pattern "50\%" matches the text "50%".
			boolean esc = pc == '\\' && (c == '%' || c == '_');
			if (!esc && c == '%') {
				// A % consumes no character. It only sets eol, which lets unmatched text remain at
				// the end, and it makes the next literal character jump ahead in s.
				eol = true;
			} else if (!esc && c == '_') {
				if (si >= sLen)
					return false;
				si++;
			} else if (c == '\\') {
				// backslash only escapes the next wildcard
			} else {
				if (si >= sLen)
					return false;
				// After a %, the literal is located with indexOf in s from si on. After the last %
				// (no escape following) the rest of the pattern must match the end of s, so the
				// literal is taken where that rest starts: "%c" matches "abc" and "cbc" (si becomes
				// 3 of 3) but not "abcd", and "%bc" fails "abcd".
				if (pc == '%') {
					int sn = p.indexOf('%', pi) < 0 && p.indexOf('\\', pi) < 0 ? sLen - (pLen - pi) : s.indexOf(c, si);
					if (sn < 0)
						return false;
					if (sn < si || s.charAt(sn) != c)
						return false;
					si = sn + 1;
				} else {
					char sc = s.charAt(si);
					if (sc != c)
						return false;
					si++;
				}
			}
			pi++;
			pc = c;
		}
		// The match succeeds if a % appeared anywhere in the pattern, or if all of s was consumed.
		return eol || si >= sLen;
	}
	

	
	
	
	/**
	 * Nested enum EntityDataType
	 */
	private enum EntityDataType {
		BOOL, INT, FLOAT, STRING
	}
	
	
	
	
	/** 
	 * in
	 */
	private static boolean in(EntityDataType t, Object v, ArrayList l) throws EntityException {
		// Linear scan in which each list element is compared under the field's type, so a String
		// field against numeric list items fails the cast.
		int size = l.size();
		for (int i = 0; i < size; i++) {
			if (compare(t, v, l.get(i)) == 0)
				return true;
		}
		return false;
	}

	
	
	
	/**
	 * between
	 */
	private static boolean between(EntityDataType t, Object v, ArrayList l) throws EntityException {
		// Both bounds are inclusive: a field of 5 passes [1, 5] and [5, 9]. Order matters, because
		// [9, 1] matches no value at all.
		return compare(t, v, l.get(0)) >= 0 && compare(t, v, l.get(1)) <= 0;
	}
	

	
	
	
	
	/** 
	 * verifyStringOrNumberOrBoolean
	 */
	private static void verifyStringOrNumberOrBoolean(Object o, String op) throws EntityException {
		// Only $eq and the plain field-to-value form call this check, so they alone accept a
		// Boolean operand.
		if (                o == null || 
				                !( o instanceof String || 
		                                    o instanceof Integer || 
		                                    o instanceof Float || 
		                                    o instanceof Long || 
		                                    o instanceof Double || 
		                                    o instanceof Boolean ) )
			throw EntityException.filterException(op + " should have a string or number field, found " + o);
	}

	
	
	
	
	/** 
	 * verifyStringOrNumber 
	 */
	private static void verifyStringOrNumber(Object o, String op) throws EntityException {
		// Rejects null and Boolean. It is used on the filter value for $ne and the ordering
		// operators, and on the record's field value for $in and $nin.
		if (                o == null || 
				                !( o instanceof String || 
		                                    o instanceof Integer || 
		                                    o instanceof Float || 
		                                    o instanceof Long || 
		                                    o instanceof Double ) )
			throw EntityException.filterException(op + " should have a string or number field, found " + o);
	}

	
	
	
	
	/** 
	 * verifyNumber 
	 */
	private static void verifyNumber(Object o, String op) throws EntityException {
		// A null operand fails instanceof and is rejected as well, so $bw never runs against a
		// missing field.
		if (                !( o instanceof Integer || 
		                                    o instanceof Float || 
		                                    o instanceof Long || 
		                                    o instanceof Double ) )
			throw EntityException.filterException(op + " should have a number field, found " + o);
	}

	

	
	
	/** 
	 * verifyString
	 */
	private static void verifyString(Object o, String op) throws EntityException {
		if (!(o instanceof String))
			throw EntityException.filterException(op + " should have a string field, found " + o);
	}

	
	
	
	
	
	/** 
	 * verifyArray
	 */
	private static void verifyArray(Object o, int size, String op) throws EntityException {
		// $bw needs exactly two elements: the lower bound, then the upper bound.
		verifyArray(o, op);
		if (((ArrayList) o).size() != size)
			throw EntityException.filterException(op + " should have " + size
					+ " length for " + op + " operation");
	}

	

	
	
	/** 
	 * verifyArray
	 */
	private static void verifyArray(Object o, String op) throws EntityException {
		if (!(o instanceof ArrayList))
			throw EntityException.filterException(op + " should have an array field, found " + o);
	}

	
	/**
	 * filterRecord
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static boolean filterRecord(Map<String, Object> record, Map<String, Object> filter, Object fieldValue) throws EntityException {

		// A filter with several keys is an implicit AND: each entry is tested as its own one-entry
		// filter, and the first false stops the loop. For example, {"age": {"$bw": [18, 30]},
		// "name": {"$like": "A%"}} against age 25 and name "Anna" gives two true checks and
		// returns true.
		if (filter.size() > 1) {
			HashMap<String, Object>subFilter = new HashMap<String, Object>();
			for (String key: filter.keySet()) {
				subFilter.clear();
				subFilter.put(key, filter.get(key));
				if (!filterRecord(record, subFilter, fieldValue))
					return false;
			}
			return true;
		}

		// From here on the filter has exactly one entry, so every branch returns or throws on the
		// first pass.
		for (Map.Entry<String, Object> en: filter.entrySet()) {
			String key = en.getKey();
			Object value = en.getValue();

			// Each element of the list is a whole filter, evaluated from the record with no field
			// value. An empty $and list passes.
			if (key.equals("$and")) { // an and between expressions
				verifyArray(value, key);
				ArrayList<HashMap>fl = (ArrayList<HashMap>) value;
				for (HashMap f : fl) {
					if (!filterRecord(record, f, null))
						return false;
				}
				return true;
			}

			// Returns true on the first element that matches, so an empty $or list matches
			// nothing.
			if (key.equals("$or")) { // an or between expressions
				verifyArray(value, key);
				ArrayList<HashMap>fl = (ArrayList<HashMap>) value;
				for (HashMap f : fl) {
					if (filterRecord(record, f, null))
						return true;
				}
				return false;
			}

			// Operator keys compare fieldValue, which the caller took from the enclosing field
			// key, using the type of the filter operand. For example, {"qty": {"$ge": 10}} checks
			// the record's qty against 10 as INT.
			if (key.equals("$eq")) {
				verifyStringOrNumberOrBoolean(value, key);
				return compare(typeFromObject(value), fieldValue, value) == 0;
			}

			if (key.equals("$ne")) {
				verifyStringOrNumber(value, key);
				return compare(typeFromObject(value), fieldValue, value) != 0;
			}

			if (key.equals("$gt")) {
				verifyStringOrNumber(value, key);
				return compare(typeFromObject(value), fieldValue, value) > 0;
			}

			if (key.equals("$ge")) {
				verifyStringOrNumber(value, key);
				return compare(typeFromObject(value), fieldValue, value) >= 0;
			}

			if (key.equals("$lt")) {
				verifyStringOrNumber(value, key);
				return compare(typeFromObject(value), fieldValue, value) < 0;
			}

			if (key.equals("$le")) {
				verifyStringOrNumber(value, key);
				return compare(typeFromObject(value), fieldValue, value) <= 0;
			}

			if (key.equals("$like")) {
				verifyString(value, key);
				return like(fieldValue, value);
			}

			if (key.equals("$nlike")) {
				verifyString(value, key);
				return !like(fieldValue, value);
			}

			// Here the type comes from the record's field instead, and that field must be a
			// non-null string or number. {"$in": [1, 2]} accepts an Integer 2 and a Long 2 alike.
			if (key.equals("$in")) {
				verifyStringOrNumber(fieldValue, key);
				verifyArray(value, key);
				return in(typeFromObject(fieldValue), fieldValue,
						(ArrayList) value);
			}

			if (key.equals("$nin")) {
				verifyStringOrNumber(fieldValue, key);
				verifyArray(value, key);
				return !in(typeFromObject(fieldValue), fieldValue,
						(ArrayList) value);
			}

			if (key.equals("$bw")) {
				verifyNumber(fieldValue, key);
				verifyArray(value, 2, key);
				return between(typeFromObject(fieldValue), fieldValue,
						(ArrayList) value);
			}

			// Any other key starting with $ is an unknown operator, and it aborts the whole
			// evaluation rather than counting as a non-match.
			if (key.startsWith("$")) {
				throw EntityException.filterException("Operator "
						+ key + " not valid for field "
						+ value);
			}

			// A key without $ names a record field. An absent field reads as null and is passed
			// down as fieldValue.
			fieldValue = record.get(key);
			if (value instanceof String || value instanceof Integer
					|| value instanceof Float || value instanceof Long
					|| value instanceof Double || value instanceof Boolean) {
				// The reserved strings "$empty" and "$nempty" are checked before equality, so a
				// filter cannot test a field for equality with those literal texts.
				if (value instanceof String && value.equals("$empty")) {
					return isEmpty(fieldValue);
				}
				if (value instanceof String && value.equals("$nempty")) {
					return !isEmpty(fieldValue);
				}
				verifyStringOrNumberOrBoolean(value, "SIMPLE $eq");
				return compare(typeFromObject(value), fieldValue, value) == 0;
			} else if (value instanceof Map) {
				// A nested map holds the operators for this field, and they are evaluated against
				// the fieldValue just looked up.
				return filterRecord(record, (Map) value, fieldValue);
			} else {
				// Lists, nulls and other objects given as a field's filter value are rejected.
				throw EntityException.filterException("Filter "
						+ value + " is not valid");
			}
		}

		// Reached only when the map had no entries, for example {"name": {}} or an empty map
		// inside an $and list.
		throw EntityException.filterException("Filter "
				+ filter + " is empty");
	}
}
