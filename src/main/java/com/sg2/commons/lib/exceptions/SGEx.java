package com.sg2.commons.lib.exceptions;

import io.micronaut.http.HttpStatus;

import java.util.UUID;

/**
 * Base of the client's exception family. Each subclass gives the HTTP-like status it stands for;
 * a subclass built without a title takes the reason phrase of that status as its title.
 */
public abstract class SGEx extends RuntimeException {
    public final String title;
    public final String description;
    /**
     * Identifies this occurrence in the logs.
     */
    public final String code = UUID.randomUUID().toString();

    protected SGEx(String description) {
        this(null, description, null);
    }

    protected SGEx(String description, Throwable cause) {
        this(null, description, cause);
    }

    protected SGEx(String title, String description) {
        this(title, description, null);
    }

    protected SGEx(String title, String description, Throwable cause) {
        super(description, cause);
        // getTitle() runs here while title is still null, so it reads the status. getStatus must
        // therefore not depend on subclass fields, which are not set yet.
        this.title = title != null ? title : getTitle();
        this.description = description;
    }

    public abstract int getStatus();

    public String getTitle() {
        // HttpStatus.valueOf throws for a code it does not know.
        return title != null ? title : HttpStatus.valueOf(getStatus()).getReason();
    }
}
