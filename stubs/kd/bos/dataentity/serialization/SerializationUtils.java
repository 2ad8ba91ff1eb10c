// Stand-in for the host platform's SerializationUtils, written from its callers.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;

public class SerializationUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) throws Exception {
        return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
    }
}
