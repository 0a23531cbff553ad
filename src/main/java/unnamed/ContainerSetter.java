/*
 * Stores a parsed value into a list slot, a collection or a map entry instead of an object field.
 * Each constructor fills one target and leaves the others null. setValue checks the map first,
 * then the collection, then the list, so the branch taken follows the constructor used.
 */
package unnamed;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class ContainerSetter extends FieldDeserializer {
  /**
   * The parser whose config is used to cast values for array-backed lists. Only the list
   * constructor sets it.
   */
  public final ObjectParser collectionOwner;

  public final int index;
  public final List targetList;

  public final Object mapKey;
  public final Map  targetMap;

  public final Collection targetCollection;

  public ContainerSetter(ObjectParser collectionOwner, List targetList, int index) {
    // Passes null for both superclass arguments, so the target comes only from the fields below.
    super(null, null);
    this.collectionOwner = collectionOwner;
    this.index = index;
    this.targetList = targetList;
    this.mapKey = null;
    this.targetMap = null;
    this.targetCollection = null;
  }

  public ContainerSetter(Collection targetCollection) {
    super(null, null);
    this.collectionOwner = null;
    this.index = -1;
    this.targetList = null;
    this.mapKey = null;
    this.targetMap = null;
    this.targetCollection = targetCollection;
  }

  public ContainerSetter(Map targetMap, Object mapKey) {
    super(null, null);
    this.collectionOwner = null;
    this.index = -1;
    this.targetList = null;
    this.mapKey = mapKey;
    this.targetMap = targetMap;
    this.targetCollection = null;
  }

  /**
   * Does nothing, so this setter stores a value only when setValue is called.
   */
  @Override
  public void populate(ObjectParser parser, Object context, Type type, Map<String, Object> extras) {
    // Intentionally empty.
  }

  /**
   * The context argument is ignored. For example, a setter built with a map and key "id" turns
   * setValue(ctx, 7) into map.put("id", 7).
   */
  @Override
  public void setValue(Object context, Object value) {
    if (targetMap != null) {
      targetMap.put(mapKey, value);
    } else if (targetCollection != null) {
      targetCollection.add(value);
    } else {
      targetList.set(index, value);
      // When the list mirrors an array, the same slot in that array is also updated if the array
      // is long enough. With index 3 and an array of length 2, only the list changes.
      if (targetList instanceof ArrayBackedList) {
        ArrayBackedList extList = (ArrayBackedList) targetList;
        Object array = extList.getRelatedArray();

        if (array != null && Array.getLength(array) > index) {
          // The value is first converted to the array's component type, so Array.set receives a
          // value of that type.
          if (extList.getComponentType() != null) {
            value = TypeUtils.cast(value, extList.getComponentType(), collectionOwner.getConfig());
          }

          Array.set(array, index, value);
        }
      }
    }
  }
}
