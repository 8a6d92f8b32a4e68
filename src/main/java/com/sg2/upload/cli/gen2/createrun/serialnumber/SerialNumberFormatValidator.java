package com.sg2.upload.cli.gen2.createrun.serialnumber;

import com.sg2.upload.cli.gen2.createrun.Gen2CreateRunServiceImpl;

import java.util.regex.Pattern;

/**
 * Format check of bundle (BDS) serial numbers before anything is sent: letters, digits and
 * hyphens, starting with a letter or digit, at most 64 characters.
 */
public final class SerialNumberFormatValidator {

    /**
     * One leading letter or digit, then up to 63 more, so 64 in all. "AB-12" passes and "-AB"
     * fails.
     */
    private static final Pattern BDS_NUMBER = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9-]{0,63}$");

    private SerialNumberFormatValidator() {
        // Throws even when the constructor is reached through reflection.
        throw new IllegalStateException("Utility class");
    }

    /**
     * Throws an unchecked exception, so callers can use it inside lambdas.
     */
    public static void validateBdsNumber(String bdsNumber) {
        // A null number throws NullPointerException from the matcher, not the validation
        // exception.
        if (!BDS_NUMBER.matcher(bdsNumber).matches()) {
            throw new Gen2CreateRunServiceImpl.SerialNumberValidationException("Invalid Serial number format: '" + bdsNumber
                    + "'. Expected letters, digits and hyphens (at most 64 characters)");
        }
    }
}
