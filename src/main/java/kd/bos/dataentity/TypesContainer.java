/*
 * Resolves class names to Class objects, caches them, and creates instances through a replaceable
 * TypeCreator that defaults to the no-argument constructor. getOrRegisterSingletonInstance keeps
 * one instance per class in a second cache. Both caches are static ConcurrentHashMaps shared by
 * all callers.
 */
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.instance.Instance;

public class TypesContainer {
  private static Map<String, Class<?>> typesDict = new ConcurrentHashMap<String, Class<?>>();
  private static Map<Class<?>, Object> instancesDict = new ConcurrentHashMap<Class<?>, Object>();

  public static Object getOrRegisterSingletonInstance(String type) {
    Class<?> t = getOrRegister(type);
    if (t != null) {
      return instancesDict.computeIfAbsent(t, cls -> createInstance(cls));
    }
    return null;
  }

  public static Class<?> getOrRegister(String type) {
    if (type == null || type.isEmpty()) {
      throw new IllegalArgumentException("type");
    }
    // Names are trimmed before loading but cached under the untrimmed key; a failed load throws
    // and leaves nothing cached, so the next call retries.
    return typesDict.computeIfAbsent(type, clsName -> {
      try {
        return Class.forName(clsName.trim());
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(String.format("%s: %s not find.", Instance.getAppName(), clsName), e);
      }
    });
  }

  /**
   * Only the name cache is cleared, and a singleton already built for that class stays in the
   * instance cache.
   */
  public static void removeRegister(String type) {
    typesDict.remove(type);
  }
  
  public static <T> T createInstance(String className) {
    Class<?> type = getOrRegister(className);
    if (type == null) {
      throw new RuntimeException(String.format("%1$s failed to  Create Instance.", className));
    } else {
      return createInstance(type);
    }
  }

  @SuppressWarnings("unchecked")
  public static <T> T createInstance(Class<?> cls) {
    if (cls == null) {
      throw new RuntimeException(" failed to  Create Instance,Class is Null.");
    } else {
      try {
        return (T) typeCreator.createInstance(cls);
      } catch (Exception e) {
       // Any failure from the creator, checked or unchecked, is wrapped with the class name.
       throw  new RuntimeException(
            String.format("%1$s failed to  Create Instance:%2$s", cls.getName(), e.getMessage()), e);
      }
    }
  }

  public static void setTypeCreator(TypeCreator typeCreator) {
    TypesContainer.typeCreator = typeCreator;
  }

  private static TypeCreator typeCreator = new TypeCreator() {
    @Override
    public <T> T createInstance(Class<T> cls) throws Exception {
      return cls.newInstance();
    }
  };

  public static interface TypeCreator {
    <T> T createInstance(Class<T> cls) throws Exception;
  }
}
