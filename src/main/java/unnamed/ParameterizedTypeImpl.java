/*
 * Value implementation of ParameterizedType that holds the type arguments, owner and raw type.
 * Equality and hashing cover all three, so instances work as hash keys.
 */
package unnamed;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

public class ParameterizedTypeImpl implements ParameterizedType {
  public final Type[] typeArguments;
  public final Type   ownerType;
  public final Type   rawType;

  public ParameterizedTypeImpl(Type[] typeArguments, Type ownerType, Type rawType) {
    this.typeArguments = typeArguments;
    this.ownerType = ownerType;
    this.rawType = rawType;
  }

  public Type[] getActualTypeArguments() {
    return typeArguments;
  }

  public Type getOwnerType() {
    return ownerType;
  }

  public Type getRawType() {
    return rawType;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Requires this exact class. A subclass, or another ParameterizedType implementation with the
    // same parts, is never equal.
    if (obj == null || ParameterizedTypeImpl.class != obj.getClass()) {
      return false;
    }
    ParameterizedTypeImpl that = (ParameterizedTypeImpl) obj;
    // Arrays.equals compares element by element and treats two null arrays as equal.
    if (!Arrays.equals(typeArguments, that.typeArguments)) {
      return false;
    }
    if (ownerType != null ? !ownerType.equals(that.ownerType) : that.ownerType != null) {
      return false;
    }
    if (rawType != null) {
      return rawType.equals(that.rawType);
    } else {
      return that.rawType == null;
    }

  }

  @Override
  public int hashCode() {
    // Consistent with equals: equal parts give equal hashes, and a null part counts as 0. For
    // example, all three parts null gives 31*(31*0+0)+0 = 0.
    int result = typeArguments != null ? Arrays.hashCode(typeArguments) : 0;
    result = 31 * result + (ownerType != null ? ownerType.hashCode() : 0);
    result = 31 * result + (rawType != null ? rawType.hashCode() : 0);
    return result;
  }
}
