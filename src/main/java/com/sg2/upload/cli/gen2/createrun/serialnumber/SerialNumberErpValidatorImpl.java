/*
 * Checks that every serial number in a set is active by asking the injected DdmSvcServices client
 * for their statuses and parsing the JSON it returns. The client gives back an entry whose key
 * flags a successful call and whose value holds either an error message or a JSON object that maps
 * each serial number to a set of SerialNumberBox records. Each outcome, including malformed JSON,
 * comes back as a false or true entry with a message rather than as an exception, and the first
 * failing serial number ends the check.
 */
package com.sg2.upload.cli.gen2.createrun.serialnumber;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sg2.ddm.client.services.DdmSvcServices;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SerialNumberErpValidatorImpl implements SerialNumberErpValidator {

  private final DdmSvcServices ddmSvcServices;
  /**
   * Shared by all calls; an ObjectMapper may be used from many threads once it is configured.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final Logger logger = LoggerFactory.getLogger(SerialNumberErpValidatorImpl.class);

  @Inject
  public SerialNumberErpValidatorImpl(final DdmSvcServices ddmSvcServices) {
    this.ddmSvcServices = ddmSvcServices;
  }

  /**
   * Validates the provided Serial Numbers by making a call to the DDM SVC service.
   *
   * @param serialNumbers The serial numbers to be validated.
   * @param jwtToken The JWT token to be used to authenticate the call.
   * @param macAddress The MAC address of the machine making the call.
   * @return A tuple containing a boolean value indicating whether the serial numbers are valid and a
   *     message providing further details of the validation result.
   */
  @Override
  public Map.Entry<Boolean, String> validateSerialNumber(
      final Set<String> serialNumbers, final String jwtToken, final String macAddress) {
    // An empty set is rejected before any remote call is made.
    if (serialNumbers.isEmpty())
      return new AbstractMap.SimpleEntry<>(false, "No Serial numbers provided for validation");

    Map.Entry<Boolean, String> validationResult =
        ddmSvcServices.fetchSerialNumberStatuses(serialNumbers, jwtToken, macAddress);
    // A failed call passes the client's own message through unchanged.
    if (!validationResult.getKey())
      return new AbstractMap.SimpleEntry<>(false, validationResult.getValue());
    TypeReference<HashMap<String, Set<SerialNumberBox>>> typeRef =
        new TypeReference<>() {};
    try {
      logger.info("Validation result: {}", validationResult.getValue());
      // Empty text or an empty JSON object means nothing was found, so the whole requested set is
      // reported.
      if (validationResult.getValue() == null || validationResult.getValue().isEmpty()
          || validationResult.getValue().equals("{}")) {
        return new AbstractMap.SimpleEntry<>(
            false, "Serial numbers not found:" + serialNumbers);
      }
      HashMap<String, Set<SerialNumberBox>> map =
          MAPPER.readValue(validationResult.getValue(), typeRef);
      // Keys in the response that were not requested are ignored, and checks follow the given
      // set's iteration order, which decides which bad number gets reported when there are
      // several.
      for (String serialNumber : serialNumbers) {
        if (!map.containsKey(serialNumber)) {
          return new AbstractMap.SimpleEntry<>(
              false, "Serial number " + serialNumber + " not found in the validation result");
        }
        boolean found = false;
        // One ACTIVE box is enough, so a known non-active status followed by ACTIVE passes. An
        // unrecognised status met before any ACTIVE box fails the whole check at once.
        for (SerialNumberBox serialNumberBox : map.get(serialNumber)) {
          SerialNumberStatus serialNumberStatus =
              SerialNumberStatus.fromString(serialNumberBox.getStatus());
          if (serialNumberStatus == null) {
            return new AbstractMap.SimpleEntry<>(
                false,
                "Unknown Serial Number status "
                    + serialNumberBox.getStatus()
                    + " for serial number "
                    + serialNumber
                    + ". Known statuses are: "
                    + Arrays.toString(SerialNumberStatus.values()));
          }
          if (serialNumberStatus == SerialNumberStatus.ACTIVE) {
            found = true;
            break;
          }
        }
        if (!found) {
          logger.warn("Serial number {} is not active", serialNumber);
          return new AbstractMap.SimpleEntry<>(
              false, "Serial number " + serialNumber + " is not active");
        }
      }
    } catch (JsonProcessingException e) {
      // Malformed JSON in a successful response is reported as a failure, not thrown.
      return new AbstractMap.SimpleEntry<>(false, "Invalid JSON response from DDM SVC service");
    }
    return new AbstractMap.SimpleEntry<>(true, "Serial numbers are valid");
  }
}
