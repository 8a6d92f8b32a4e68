/*
 * Creates and lists patient orders through the regional PMI GraphQL endpoint. Both operations
 * first resolve the patient reference to a medical-information id through the patient service.
 * Adding an order creates the patient when none is found, while listing fails instead. The
 * mutation input is assembled by hand as JSON, and optional fields are appended only when present.
 * The response text is then parsed into order records. Failures inside the GraphQL call or the
 * parsing are rethrown as an unchecked OrderServiceException carrying the cause's message.
 */
package com.sg2.upload.cli.gen2.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.sg2.upload.cli.gen2.domain.OrderRecord;
import com.sg2.upload.cli.gen2.domain.Patient;
import com.sg2.upload.cli.gen2.domain.PatientAdeTo;
import com.sg2.upload.cli.tools.Console;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class OrderServiceImpl implements OrderService {

    public static final String API_PMI_GRAPHQL = "/api/pmi/graphql";
    private static final Logger logger = LoggerFactory.getLogger(OrderServiceImpl.class);
    private final GraphqlService graphqlService;
    private final Gen2PatientService patientService;
    private final Console console;

    @Inject
    public OrderServiceImpl(GraphqlService graphqlService, Gen2PatientService patientService, Console console) {
        this.graphqlService = graphqlService;
        this.patientService = patientService;
        this.console = console;
    }

    @Override
    public OrderRecord addOrder(String patientRef, String orderId,
            String virtualPanelId, List<String> phenotypeIds,
            String cascadeFilterId, boolean patientLock,
            List<String> diseaseIds, String orderType) {
        logger.info("Adding order {} for patient reference {} with virtual panel {} and order type {}", 
            orderId, patientRef, virtualPanelId, orderType);
        
        // Validation runs before the lookup and before any patient creation, so an invalid
        // combination fails before anything is sent to the server.
        validateOrderTypeAndDiseases(diseaseIds, orderType);

        // First get the patient ID from the patient reference
        PatientAdeTo patient = patientService.getPatientByRef(patientRef);
        // A patient found without a medical-information id is treated like a missing one and goes
        // through create-or-fetch.
        if (patient == null || patient.medicalInformationId == null) {
            logger.info("Patient not found with reference: {}. Creating new patient.", patientRef);
            Patient newPatient = patientService.createOrFetchPatient(patientRef, console);
            // Rebuilds the lookup object from the new record: its personal-information id, its
            // record id as the medical-information id, and the original reference.
            patient = new PatientAdeTo(newPatient.pmiRecord.personalInformationId, newPatient.pmiRecord.id, patientRef);
        }

        Long patientId = patient.medicalInformationId;
        logger.info("Found/created patient with ID {} for reference {}", patientId, patientRef);

        // Build input fields conditionally
        StringBuilder inputBuilder = new StringBuilder();
        // The input JSON is hand-built; orderId and the phenotype ids are quoted and JSON-escaped.
        inputBuilder.append(String.format("{\"patientId\":%d,\"orderId\":\"%s\"", patientId, AnalysisMgmtServiceImpl.escapeJson(orderId)));
        
        // The virtual panel id and the cascade filter id are written unquoted, so they must
        // already be valid JSON literals such as numbers. An empty string omits the field.
        if (virtualPanelId != null && !virtualPanelId.isEmpty()) {
            inputBuilder.append(String.format(",\"virtualPanelId\":%s", virtualPanelId));
        }
        
        // Example: ids HP:1 and HP:2 yield ,"hpoPhenotypeIds":["HP:1","HP:2"]. A null or empty
        // list omits the field.
        if (phenotypeIds != null && !phenotypeIds.isEmpty()) {
            inputBuilder.append(",\"hpoPhenotypeIds\":[");
            inputBuilder.append(phenotypeIds.stream()
                .map(id -> "\"" + AnalysisMgmtServiceImpl.escapeJson(id) + "\"")
                .collect(Collectors.joining(",")));
            inputBuilder.append("]");
        }
        
        if (cascadeFilterId != null && !cascadeFilterId.isEmpty()) {
            inputBuilder.append(String.format(",\"cascadeRulesSetTemplateId\":%s", cascadeFilterId));
        }
        
        // A false lock omits the field entirely rather than sending false.
        if (patientLock) {
            inputBuilder.append(",\"patientLock\":true");
        }

        // Each disease id is wrapped in quotes as given. Validation has already ensured this
        // branch only runs when orderType is exactly GEN2.
        if (diseaseIds != null && !diseaseIds.isEmpty()) {
            inputBuilder.append(",\"diseaseIds\":[");
            inputBuilder.append(diseaseIds.stream()
                .map(id -> "\"" + id + "\"")
                .collect(Collectors.joining(",")));
            inputBuilder.append("]");
        }

        // A null order type defaults to GEN1. Because of the validation above, a defaulted order
        // never carries disease ids.
        String effectiveOrderType = orderType != null ? orderType : "GEN1";
        inputBuilder.append(String.format(",\"orderType\":\"%s\"", effectiveOrderType));

        inputBuilder.append("}");
        
        // The built object is placed under variables.input. Example: {"query":"mutation
        // …","variables":{"input":{"patientId":7,"orderId":"A1","orderType":"GEN1"}}}.
        String query = String.format("{\"query\":\"mutation addPatientOrder($input: PatientOrderInput!) { " +
            "addPatientOrder(input: $input) { " +
            "order {id orderId patientId virtualPanelId hpoPhenotypeIds " +
            "cascadeRulesSetTemplateId patientLock diseaseIds orderType " +
            "createdAt updatedAt} } }\", " +
            "\"variables\":{\"input\":%s}}", inputBuilder.toString());
        
        try {
            logger.info("Query: {}", query);
            String response = graphqlService.executeRegionalizedGraphqlQueryWithRetry(query, API_PMI_GRAPHQL);
            logger.info("Response: {}", response);
            OrderRecord order = OrderRecord.parseOrderFromAddPatientOrderJson(response);
            logger.info("Order added successfully");
            return order;
        } catch (IllegalArgumentException | JsonProcessingException e) {
            logger.error("Error parsing response:", e);
            throw new OrderServiceException("Error parsing response: " + e.getMessage());
        } catch (Exception e) {
            logger.error("Error adding order:", e);
            throw new OrderServiceException("Error adding order: " + e.getMessage());
        }
    }

    @Override
    public List<OrderRecord> listOrders(String patientRef) {
        logger.info("Listing orders for patient reference {}", patientRef);
        
        // First get the patient ID from the patient reference
        PatientAdeTo patient = patientService.getPatientByRef(patientRef);
        // Unlike addOrder, listing never creates a patient; an unknown reference fails
        // immediately.
        if (patient == null || patient.medicalInformationId == null) {
            throw new OrderServiceException("Patient not found with reference: " + patientRef);
        }

        Long patientId = patient.medicalInformationId;
        logger.info("Found patient with ID {} for reference {}", patientId, patientRef);

        // The patient id is inlined into the query text with %d, so no variables object is sent.
        String query = String.format("{\"query\":\"query { " +
            "findPatientOrders(patientId: %d) { " +
            "orders { id patientId orderId createdAt updatedAt " +
            "cascadeRulesSetTemplateId virtualPanelId hpoPhenotypeIds " +
            "patientLock diseaseIds orderType} } }\"}", patientId);
        
        try {
            logger.info("Query: {}", query);
            String response = graphqlService.executeRegionalizedGraphqlQueryWithRetry(query, API_PMI_GRAPHQL);
            logger.info("Response: {}", response);
            List<OrderRecord> orders = OrderRecord.parseOrdersFromFindPatientOrdersJson(response);
            logger.info("Found {} orders", orders.size());
            return orders;
        } catch (IllegalArgumentException | JsonProcessingException e) {
            logger.error("Error parsing response:", e);
            throw new OrderServiceException("Error parsing response: " + e.getMessage());
        } catch (Exception e) {
            logger.error("Error listing orders:", e);
            throw new OrderServiceException("Error listing orders: " + e.getMessage());
        }
    }

    /**
     * Example: disease ids [D1] with order type null or GEN1 throw, and with GEN2 they pass. A
     * null or empty list passes for any type. The comparison is case-sensitive.
     */
    private void validateOrderTypeAndDiseases(List<String> diseaseIds, String orderType) {
        if (diseaseIds != null && !diseaseIds.isEmpty() && !"GEN2".equals(orderType)) {
            throw new OrderServiceException(
                "Disease IDs can only be provided when order type is explicitly set to GEN2"
            );
        }
    }

    /**
     * Unchecked, so it can leave interface methods that declare no checked exceptions.
     */
    public static class OrderServiceException extends RuntimeException {
        public OrderServiceException(String message) {
            super(message);
        }
    }
}
