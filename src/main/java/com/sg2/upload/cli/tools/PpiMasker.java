/*
 * Logback message converter that rewrites each formatted log message before output, replacing the
 * values of patient name, birth date and gender keys, in both quoted JSON-style and key='value'
 * text, with a [REDACTED] marker.
 */
package com.sg2.upload.cli.tools;

import ch.qos.logback.classic.pattern.MessageConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

@SuppressWarnings("unused")
public class PpiMasker extends MessageConverter {
    @Override
    public String convert(ILoggingEvent event) {
        String message = event.getFormattedMessage();
        // The whole match (key, colon, opening quote and value) is swapped for fixed text, while
        // the lookahead leaves the closing quote in place, so "patientDOB": "x" becomes
        // "patientDOB" : [REDACTED],". An empty value is never matched because [^"]+ needs at
        // least one character.
        message = message.replaceAll("(\\\"patientFirstName\\\"\\s*:\\s*\\\")[^\\\"]+(?=\\\")", "\"patientFirstName\" : [REDACTED],");
        message = message.replaceAll("(\\\"patientLastName\\\"\\s*:\\s*\\\")[^\\\"]+(?=\\\")", "\"patientLastName\" : [REDACTED],");
        message = message.replaceAll("(\\\"patientDOB\\\"\\s*:\\s*\\\")[^\\\"]+(?=\\\")", "\"patientDOB\" : [REDACTED],");
        message = message.replaceAll("(\\\"patientGender\\\"\\s*:\\s*\\\")[^\\\"]+(?=\\\")", "\"patientGender\" : [REDACTED],");
        message = message.replaceAll("(\\\"firstName\\\"\\s*:\\s*\\\")[^\\\"]+(?=\\\")", "\"firstName\":[REDACTED],");
        message = message.replaceAll("(\\\"lastName\\\"\\s*:\\s*\\\")[^\\\"]+(?=\\\")", "\"lastName\":[REDACTED],");
        message = message.replaceAll("(\\\"genderId\\\"\\s*:\\s*\\\")[^\\\"]+(?=\\\")", "\"genderId\":[REDACTED],");
        message = message.replaceAll("(\\\"birthDate\\\"\\s*:\\s*\\\")[^\\\"]+(?=\\\")", "\"birthDate\":[REDACTED]");
        // Single-quoted form: patient_first_name = 'x' becomes patient_first_name=[REDACTED]',
        // with the spacing around = dropped.
        message = message.replaceAll("(patient_first_name\\s*=\\s*')[^']+(?=')", "patient_first_name=[REDACTED]");
        message = message.replaceAll("(patient_last_name\\s*=\\s*')[^']+(?=')", "patient_last_name=[REDACTED]");
        return message;
    }
}
