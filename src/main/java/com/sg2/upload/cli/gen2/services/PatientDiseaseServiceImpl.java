/*
 * Attaches a list of disease ids to a patient by sending one GraphQL mutation to the regional PMI
 * endpoint. The returned patient, with its diseases, is parsed into a combined object. The input
 * JSON is built by hand from numeric values only. Failures during the call or the parsing become
 * an unchecked PatientDiseaseServiceException.
 */
package com.sg2.upload.cli.gen2.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.sg2.upload.cli.gen2.domain.PatientWithDiseases;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class PatientDiseaseServiceImpl implements PatientDiseaseService {

    public static final String API_PMI_GRAPHQL = "/api/pmi/graphql";
    private static final Logger logger = LoggerFactory.getLogger(PatientDiseaseServiceImpl.class);
    private final GraphqlService graphqlService;

    @Inject
    public PatientDiseaseServiceImpl(GraphqlService graphqlService) {
        this.graphqlService = graphqlService;
    }

    @Override
    public PatientWithDiseases addPatientDiseases(Long patientId, List<Long> diseaseIds) {
        logger.info("Adding diseases {} for patient ID {}", diseaseIds, patientId);

        // Build input fields
        StringBuilder inputBuilder = new StringBuilder();
        // The patient id is written as a bare number, and a null patient id formats as the text
        // null. A null disease list throws NullPointerException at stream() before the try block,
        // so no request is sent.
        inputBuilder.append(String.format("{\"patientId\":%d,\"diseaseIds\":[", patientId));
        // Example: patient 5 with ids [10, 20] gives {"patientId":5,"diseaseIds":[10,20]}. An
        // empty list gives "diseaseIds":[].
        inputBuilder.append(diseaseIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",")));
        inputBuilder.append("]}");
        
        // The selection asks for patient fields plus nested disease rows, which is the shape the
        // combined-object parser reads.
        String query = String.format("{\"query\":\"mutation addPatientDiseases($input: PatientDiseaseInput!) { " +
                "addPatientDiseases(input: $input) { " +
                "patient {id clientId personalInformationId userRef patientNumber " +
                "diseases {id patientId diseaseId insertUser}} } }\", " +
                "\"variables\":{\"input\":%s}}", inputBuilder.toString());
        
        try {
            logger.info("Query: {}", query);
            String response = graphqlService.executeRegionalizedGraphqlQueryWithRetry(query, API_PMI_GRAPHQL);
            logger.info("Response: {}", response);
            PatientWithDiseases record = PatientWithDiseases.parseFromAddPatientDiseasesJson(response);
            logger.info("Diseases added successfully");
            return record;
        } catch (IllegalArgumentException | JsonProcessingException e) {
            logger.error("Error parsing response:", e);
            throw new PatientDiseaseServiceException("Error parsing response: " + e.getMessage());
        } catch (Exception e) {
            logger.error("Error adding diseases:", e);
            throw new PatientDiseaseServiceException("Error adding diseases: " + e.getMessage());
        }
    }

    public static class PatientDiseaseServiceException extends RuntimeException {
        public PatientDiseaseServiceException(String message) {
            super(message);
        }
    }
}
