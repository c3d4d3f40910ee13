/*
 * Maps String keys to values while ignoring key case. Every key is lowercased in the root locale
 * before it is used, and values are stored under that lowercase key. A second map records, for
 * each lowercase key, the spelling last passed to put, so keySet and entrySet can report that
 * spelling. put, remove and clear update both maps together, so the two maps always hold the same
 * keys.
 */
package com.nortetix.shared;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CaseInsensitiveMap<V> implements Map<String, V>, Serializable, Cloneable {
	static final long serialVersionUID = 1L;
	/**
	 * Holds the values under their lowercase keys; size, containsValue and values read this map
	 * directly.
	 */
	private final Map<String, V> lower = new HashMap<String, V>(); 
	private final Map<String, String> originalKeyNameByLowercaseName = new HashMap<String, String>();
	
	/**
	 * A null key stays null, so it is stored as the HashMap null key. Other keys are lowercased
	 * in the root locale, whatever the default locale is.
	 */
	private String toLowerCase(final Object key) {
		if (key == null) {
			return null;
		}
		return key.toString().toLowerCase(Locale.ROOT);
	}

	@Override
	public int size() {
		return this.lower.size();
	}

	@Override
	public boolean isEmpty() {
		return this.lower.isEmpty();
	}

	@Override
	public boolean containsKey(final Object key) {
		return this.lower.containsKey( toLowerCase(key) );
	}

	@Override
	public boolean containsValue(final Object value) {
		return this.lower.containsValue(value);
	}

	@Override
	public V get(final Object key) {
		return this.lower.get( toLowerCase(key) );
	}

	public V get(final Object key, final V defaultValue) {
		V result = this.lower.get( toLowerCase(key) );
		
		// A key mapped to null also returns defaultValue, the same as a key that is absent.
		return (result == null) ? defaultValue : result;
	}	
	
	@Override
	public V put(final String key, final V value) {
		final String lowerKey = toLowerCase(key);
		// Overwrites the recorded spelling, so put("Name") followed by put("NAME") leaves one
		// entry that keySet reports as "NAME".
		this.originalKeyNameByLowercaseName.put(lowerKey, key);
		
		return this.lower.put( lowerKey, value );
	}

	@Override
	public V remove(final Object key) {
		final String lowerKey = toLowerCase(key);
		this.originalKeyNameByLowercaseName.remove(lowerKey);
		
		return this.lower.remove(lowerKey);
	}

	@Override
	public void clear() {
		this.originalKeyNameByLowercaseName.clear();
		this.lower.clear();
	}

	@Override
	public Set<String> keySet() {
		// Returns a new set of recorded spellings on each call, so changing that set does not
		// change this map.
		return new HashSet<String>( this.originalKeyNameByLowercaseName.values() );
	}

	@Override
	public Collection<V> values() {
		return this.lower.values();
	}

	@Override
	public void putAll(final Map<? extends String, ? extends V> map) {
		for (Map.Entry<? extends String, ? extends V> eachEntry : map.entrySet()) {
			this.put(eachEntry.getKey(), eachEntry.getValue());
		}
	}

	@Override
	public Set<java.util.Map.Entry<String, V>> entrySet() {
		Set<Map.Entry<String, V>> result = new HashSet<Map.Entry<String,V>>( this.size() );
		for (Map.Entry<String, V> eachLowerEntry : this.lower.entrySet()) {
			result.add( new CaseInsensitiveEntry(eachLowerEntry) );
		}
		
		return result;
	}
	
	private class CaseInsensitiveEntry implements Map.Entry<String, V> {
		private final Map.Entry<String, V> lowerEntry;
		
		public CaseInsensitiveEntry(final Map.Entry<String, V> lowerEntry) {
			this.lowerEntry = lowerEntry;
		}
		
		@Override
		public String getKey() {
			// Turns the stored lowercase key back into the spelling last given to put.
			return originalKeyNameByLowercaseName.get( this.lowerEntry.getKey() );
		}

		@Override
		public V getValue() {
			return this.lowerEntry.getValue();
		}

		@Override
		public V setValue(final V value) {
			// Writes through the outer put rather than the wrapped entry, so the value and the
			// recorded spelling change together; returns the previous value.
			return put( this.getKey(), value );
		}		
	}
	
}
