package com.sg2.upload.cli.to;

/**
 * Credentials for a grid card sign-in: user, password, the cells asked and the token read there.
 */
public class UserCredentials {
    private final String username;
    private final String password;
    /**
     * Column letter then row digit for each cell, in the layout GridTokenGenerator returns.
     */
    private final char[] coords;
    private final String grid;

    public UserCredentials(String username, String password, char[] coords, String grid) {
        this.username = username;
        this.password = password;
        this.coords = coords;
        this.grid = grid;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Returns the array itself, so changes by the caller show here too.
     */
    public char[] getCoords() {
        return coords;
    }

    public String getGrid() {
        return grid;
    }
}
