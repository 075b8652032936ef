/*
 * Jackson 1 deserializer for String fields that rejects any value that is not a JSON string
 * instead of converting it.
 */
package bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

/**
 * Accepts only a JSON string; null stays null, and a number, boolean, object or array fails with a
 * JsonMappingException that FirmadorRest reports by the field's path.
 */
public class StrictStringDeserializer extends JsonDeserializer<String> {

    @Override
    public String deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        // Jackson's default String handling would turn a number such as 7 into "7"; this check
        // rejects it instead.
        if (parser.getCurrentToken() != JsonToken.VALUE_STRING) {
            throw context.mappingException(String.class);
        }
        return parser.getText();
    }
}
