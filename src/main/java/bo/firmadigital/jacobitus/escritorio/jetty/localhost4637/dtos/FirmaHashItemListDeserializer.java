/*
 * Reads the archivo field of a sign-hash request as a list of FirmaHashItemDto and accepts either
 * a JSON array or a single object. The value is buffered as a tree, and each element is converted
 * with the parser's ObjectMapper, so the item class's own field deserializers still apply.
 */
package bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class FirmaHashItemListDeserializer extends JsonDeserializer<List<FirmaHashItemDto>> {

    @Override
    public List<FirmaHashItemDto> deserialize(JsonParser parser, DeserializationContext context)
            throws IOException {
        // The cast requires that the parser was created by an ObjectMapper, as it is by readValue
        // in FirmadorRest.
        ObjectMapper mapper = (ObjectMapper) parser.getCodec();
        JsonNode node = mapper.readTree(parser);
        if (node.isArray()) {
            // Jackson 1 puts no index in the path of a failing element, so each one is read here
            // and its index added, giving for example archivo.[0].base64.
            List<FirmaHashItemDto> items = new ArrayList<>();
            for (JsonNode elemento : node) {
                try {
                    items.add(mapper.treeToValue(elemento, FirmaHashItemDto.class));
                } catch (JsonMappingException ex) {
                    // items.size() equals the failing element's position because every earlier
                    // element was added; a failure in the third element records index 2.
                    throw JsonMappingException.wrapWithPath(ex, items, items.size());
                }
            }
            return items;
        }
        if (node.isObject()) {
            FirmaHashItemDto item = mapper.treeToValue(node, FirmaHashItemDto.class);
            // A lone object becomes an immutable one-element list.
            return Collections.singletonList(item);
        }
        // Any value that is neither array nor object, such as a string or number, is rejected with
        // a mapping error.
        throw JsonMappingException.from(parser, "El campo archivo debe ser un objeto o un array");
    }
}
