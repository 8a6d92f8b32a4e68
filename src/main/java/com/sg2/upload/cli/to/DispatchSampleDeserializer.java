/*
 * Custom Jackson deserializer for DispatchSample: it reads the whole JSON object into a tree, then
 * pulls each named field out and hands the values to the constructor in order.
 */
package com.sg2.upload.cli.to;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

public class DispatchSampleDeserializer extends StdDeserializer<DispatchSample> {

    private static final long serialVersionUID = -7363901820855176437L;

    public DispatchSampleDeserializer() {
        this(null);
    }

    protected DispatchSampleDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public DispatchSample deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);

        // patientId becomes null only when the key is absent; a key present with a JSON null gives
        // a NullNode, whose asLong returns 0.
        return new DispatchSample(
                node.get("sampleNumber").asText(),
                node.get("sampleRef").asText(),
                node.get("purchaseOrderNumber").asText(),
                node.get("communityClientDDMId").asLong(),
                node.get("communityClientName").asText(),
                node.get("coreLabDDMId").asLong(),
                node.get("sampleType").asText(),
                node.get("patientId") == null ? null : node.get("patientId").asLong(),
                node.get("analysisTypeId").asLong(),
                node.get("sequencerId").asLong(),
                node.get("experimentType").asText(),
                node.get("interpretation").asBoolean()
        );
    }
}
