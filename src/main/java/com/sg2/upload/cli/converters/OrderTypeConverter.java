/*
 * Lets picocli parse an option string into an OrderType through OrderType.fromString, turning its
 * IllegalArgumentException into a TypeConversionException so picocli reports a usage error.
 */
package com.sg2.upload.cli.converters;

import com.sg2.upload.cli.gen2.domain.OrderType;

import picocli.CommandLine;

/**
 * Order type converter for picocli
 *
 */
public class OrderTypeConverter implements CommandLine.ITypeConverter<OrderType> {
    @Override
    public OrderType convert(String value) throws Exception {
        try {
            return OrderType.fromString(value);
        } catch (IllegalArgumentException e) {
            throw new CommandLine.TypeConversionException(e.getMessage());
        }
    }
}
