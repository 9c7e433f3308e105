package io.github.ixreza.http;

/**
 * Implementing this interface allows serialization/deserialization of any object to a java object
 */
public interface ObjectMapper {
	/**
	 * Deserialize a String to the given class
	 * @param value a given String
	 * @param valueType the class to deserialize the response to
	 * @param <T> the generic of the class
	 * @return an object of the given class with all the fields populated
	 */
    <T> T readValue(String value, Class<T> valueType);

	/**
	 * Serialize a given java object to String
	 * @param value a given object
	 * @return a String representing the object
	 */
	String writeValue(Object value);
}
