/*
 * Holds one account as read from DDM JSON, skipping unknown properties. Absent flags stay false,
 * and the getters return the fields unchanged.
 */
package com.sg2.ddm.client.to.svc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * An account of the user on one client.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Account {
    public boolean main;
    public boolean expired;
    public boolean active;
    public Client client;
    public List<Role> roles;

    public boolean isExpired() {
        return expired;
    }

    public boolean isActive() {
        return active;
    }
}
