/*
 * Marks whether a file is an input or an output.
 */
package com.sg2.upload.cli.gen2.domain;

public enum IOType {
    INPUT,
    OUTPUT
}
