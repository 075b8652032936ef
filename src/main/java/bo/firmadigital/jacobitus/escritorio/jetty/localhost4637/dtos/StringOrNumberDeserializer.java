/*
 * Jackson 1 deserializer for String fields that also takes numbers and returns the literal token
 * text.
 */
package bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

/**
 * Accepts a JSON string or number and keeps its text as written, so 7 gives "7"; any other value
 * fails like StrictStringDeserializer.
 */
public class StringOrNumberDeserializer extends JsonDeserializer<String> {

    @Override
    public String deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        JsonToken token = parser.getCurrentToken();
        // isNumeric covers both integer and floating tokens, so 7.50 arrives as "7.50" and 1e3 as
        // "1e3", never reformatted. true, false, objects and arrays fail.
        if (token != JsonToken.VALUE_STRING && !token.isNumeric()) {
            throw context.mappingException(String.class);
        }
        return parser.getText();
    }
}
