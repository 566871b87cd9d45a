/*
 * Keeps at most maxSize entries in a LinkedHashMap kept in access order. After each put,
 * removeEldestEntry drops the entry that was least recently read or written once the count goes
 * past the limit.
 */
package com.fenlerel.inputmethod.predictive.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Access-ordered map, so get also counts as use; the least recently used entry is dropped once
 * size exceeds maxSize.
 */
public class LruCache
{
 private LinkedHashMap cache = null;
 private int cacheSize = 0;

 public LruCache(int maxSize) {
  this.cacheSize = maxSize;

  // Sized so maxSize entries never trigger a rehash at load factor 0.75; for 33 this gives 44 + 1
  // = 45.
  int capacity = (int)Math.ceil(maxSize / 0.75f) + 1;
  cache = new LinkedHashMap(capacity, 0.75F, true) {
   private static final long serialVersionUID = 1;

   @Override
   protected boolean removeEldestEntry(Map.Entry eldest) {
    // This runs after every insert, so at most one entry goes per put. With maxSize 0 the new
    // entry is itself dropped.
    return size() > LruCache.this.cacheSize;
   }
  };
 }

 /**
  * All methods are synchronized because in access order even get changes the map.
  */
 public synchronized void put(Object key, Object value) {
  cache.put(key, value);
 }

 public synchronized Object get(Object key) {
  return cache.get(key);
 }

 public synchronized void evictAll() {
  cache.clear();
 }
}
