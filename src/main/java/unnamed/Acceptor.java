/*
 * Declares a filter that answers true or false for each container, name and value.
 */
package unnamed;

public interface Acceptor extends SerializeFilter {
  
  boolean accept(Object container, String name, Object value);

}
