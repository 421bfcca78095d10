/*
 * Presents two layers as one map: a shared global cache and a per-instance cache. put, remove,
 * putAll and clear write to both layers, and get reads the instance layer before the global one.
 * keySet, values and entrySet build fresh merged HashSet copies, so changes to them never reach
 * either layer. putInstanceCache writes only the instance layer, under a lowercased key.
 */
package kd.bos.orm.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;

class ORMEntityTypeCacheMap implements Map<String,IDataEntityType>
	{
		private Map<String,IDataEntityType> globalCache;
		private Map<String,IDataEntityType> instanceCache = new HashMap<String,IDataEntityType>();
		public ORMEntityTypeCacheMap(Map<String,IDataEntityType> globalCache){
			this.globalCache = globalCache;
		}
		
		public IDataEntityType putInstanceCache(String key, IDataEntityType value)
		{
			return instanceCache.put(key.toLowerCase(), value);
		}
		@Override
		public int size() {
			// Counts distinct keys across both layers, so a key present in both counts once;
			// building the merged set costs time proportional to both sizes.
			return keySet().size();
		}

		@Override
		public boolean isEmpty() {
			return globalCache.isEmpty() && instanceCache.isEmpty();
		}

		@Override
		public boolean containsKey(Object key) {
			return globalCache.containsKey(key) || instanceCache.containsKey(key);
		}

		@Override
		public boolean containsValue(Object value) {
			return globalCache.containsValue(value) || instanceCache.containsValue(value);
		}

		@Override
		public IDataEntityType get(Object key) {
			// The instance layer shadows the global one, and a null there falls through to the
			// global value.
			IDataEntityType dt = instanceCache.get(key);
			if(dt != null)
			{
				return dt;
			}
			else
			{
				return globalCache.get(key);
			}
		}

		@Override
		public IDataEntityType put(String key, IDataEntityType value) {
			IDataEntityType dt1 = globalCache.put(key, value);
			IDataEntityType dt2 = instanceCache.put(key, value);
			// Returns the instance layer's previous value, or the global layer's when the instance
			// layer had none.
			return dt2 == null ? dt1 : dt2;
		}

		@Override
		public IDataEntityType remove(Object key) {
			IDataEntityType dt1 = globalCache.remove(key);
			IDataEntityType dt2 = instanceCache.remove(key);
			return dt2 == null ? dt1 : dt2;
		}

		@Override
		public void putAll(Map<? extends String, ? extends IDataEntityType> m) {
			globalCache.putAll(m);
			instanceCache.putAll(m);
		}

		@Override
		public void clear() {
			globalCache.clear();
			instanceCache.clear();
		}

		@Override
		public Set<String> keySet() {
			Set<String> set = new HashSet<String>(globalCache.size()+instanceCache.size());
			set.addAll(globalCache.keySet());
			set.addAll(instanceCache.keySet());
			
			return set;
		}

		@Override
		public Collection<IDataEntityType> values() {
			Set<IDataEntityType> set = new HashSet<IDataEntityType>(globalCache.size()+instanceCache.size());
			set.addAll(globalCache.values());
			set.addAll(instanceCache.values());
			
			return set;
		}

		@Override
		public Set<java.util.Map.Entry<String, IDataEntityType>> entrySet() {
			// Entries compare by key and value, so one key holding different values in the two
			// layers appears twice in the set.
			Set<java.util.Map.Entry<String, IDataEntityType>> set = new HashSet<java.util.Map.Entry<String, IDataEntityType>>(globalCache.size()+instanceCache.size());
			set.addAll(globalCache.entrySet());
			set.addAll(instanceCache.entrySet());
			
			return set;
		}
		
	}
