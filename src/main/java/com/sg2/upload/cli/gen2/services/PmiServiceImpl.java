/*
 * Reads and creates patient medical-information records through the regional PMI GraphQL endpoint.
 * Lookups use the retrying query call, while creation uses the non-retrying one. Both methods log
 * and swallow any exception in their try block. They then throw a PmiServiceException that carries
 * the query text rather than the cause.
 */
package com.sg2.upload.cli.gen2.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.sg2.upload.cli.gen2.domain.PmiRecord;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PmiServiceImpl implements PmiService {

    public static final String API_PMI_GRAPHQL = "/api/pmi/graphql";

    private static final Logger logger = LoggerFactory.getLogger(PmiServiceImpl.class);

    private final GraphqlService graphqlService;

    @Inject
    public PmiServiceImpl(GraphqlService graphqlService) {
        this.graphqlService = graphqlService;
    }

    @Override
    public PmiRecord getPmi(Long id) {
        // The id is formatted with %d, so a null id appears as the literal null in the query.
        String query = String.format("{\"query\":\"query { " +
                "findPatientByPersonalInformationId (id: %d) { " +
                "id personalInformationId diseases { diseaseId} } }\" }", id);
        try {
            logger.info("Query: {}", query);
            String response = graphqlService.executeRegionalizedGraphqlQueryWithRetry(query, API_PMI_GRAPHQL);
            logger.info("Response: {}", response);
            PmiRecord pmi = PmiRecord.parsePmiRecordFromFindPatientByIdJson(response);
            logger.info("PmiRecord: {}", pmi.toString());
            return pmi;
        } catch (IllegalArgumentException | JsonProcessingException e) {
            logger.error("Error parsing response:", e);
        } catch (Exception e) {
            logger.error("Error creating run:", e);
        }
        // Reached only after the try block threw; the success path has already returned.
        throw new PmiServiceException("Cannot get pmi for query: " + query);
    }

    @Override
    public PmiRecord createPmi(String birthDate, String gender) {
        logger.info(String.format("Patient %s %s - Creating Pmi...", birthDate, gender));

        LocalDate date;
        // A missing or blank birth date falls back to epoch day 0 (1970-01-01), so the birth year
        // sent is 1970.
        if (birthDate == null || birthDate.trim().isEmpty()) {
            date = LocalDate.ofEpochDay(0);
        }
        else {
            // ISO_DATE accepts forms such as 1985-04-12, optionally with an offset. The raw,
            // untrimmed string is parsed, so surrounding spaces or another format throw
            // DateTimeParseException, which propagates from this method uncaught.
            date = LocalDate.parse(birthDate, DateTimeFormatter.ISO_DATE);
        }

        // A null or empty gender becomes U. Unlike the date check, a blank value is not trimmed
        // here.
        if (gender == null || gender.isEmpty()) {
            gender = "U";
        }

        // Only the year reaches the server. Example: 1985-04-12 sends birthYear:1985.
        int birthYear = date.getYear();
        // Gender is inserted unquoted, so it travels as a bare GraphQL token such as U.
        String query = String.format("{\"query\":\"mutation " +
                "{createPatient(input: {birthYear:%d, gender:%s}) { " +
                "patient{id  personalInformationId patientNumber birthYear  gender clientId } } }\"}", birthYear, gender);
        try {
            logger.info("Query: {}", query);
            // Uses the non-retrying call, so a single failed attempt ends in the exception below.
            String response = graphqlService.executeRegionalizedGraphqlQueryWithoutRetry(query, API_PMI_GRAPHQL);
            logger.info("Response: {}", response);
            PmiRecord pmi = PmiRecord.parsePmiRecordFromCreatePatientJson(response);
            logger.info("PmiRecord: {}", pmi.toString());
            return pmi;
        }  catch (IllegalArgumentException | JsonProcessingException e) {
            logger.error("Error parsing response:", e);
        } catch (Exception e) {
            logger.error("Error creating run:", e);
        }
        throw new PmiServiceException("Cannot create pmi for query: " + query);
    }

    public static class PmiServiceException extends RuntimeException {
        public PmiServiceException(String message) {
            super(message);
        }
    }
}
