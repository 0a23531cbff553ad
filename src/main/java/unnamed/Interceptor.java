/*
 * Declares a filter that maps a property's context, container, name and value to a result.
 */
package unnamed;

public interface Interceptor extends SerializeFilter {
  
  Object intercept(PropertyContext chain, Object container, String propertyName, Object value);

}
