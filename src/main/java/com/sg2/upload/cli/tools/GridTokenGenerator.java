package com.sg2.upload.cli.tools;

import java.security.SecureRandom;

/**
 * Picks the grid card cells a user must read the sign-in token from: three distinct cells, each a
 * column letter A-E followed by a row digit 1-5, e.g. [B, 3, D, 1, E, 5].
 */
public final class GridTokenGenerator {
    /**
     * Each cell takes two chars, so the array is six long.
     */
    private static final int CELLS = 3;
    private static final SecureRandom random = new SecureRandom();

    private GridTokenGenerator() {
    }

    public static char[] generate(String environment) {
        char[] coords = new char[CELLS * 2];
        for (int i = 0; i < CELLS; i++) {
            char column;
            char row;
            // Draws again while the cell is already taken; 3 picks from 25 cells seldom repeat.
            do {
                column = (char) ('A' + random.nextInt(5));
                row = (char) ('1' + random.nextInt(5));
            } while (taken(coords, i, column, row));
            // Column at the even index, its row at the next odd one.
            coords[2 * i] = column;
            coords[2 * i + 1] = row;
        }
        return coords;
    }

    private static boolean taken(char[] coords, int count, char column, char row) {
        for (int i = 0; i < count; i++) {
            if (coords[2 * i] == column && coords[2 * i + 1] == row) {
                return true;
            }
        }
        return false;
    }
}
