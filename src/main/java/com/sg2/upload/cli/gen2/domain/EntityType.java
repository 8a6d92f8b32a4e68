package com.sg2.upload.cli.gen2.domain;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** Type of entity.
 */
public enum EntityType {
    SGAANA(124000),
    SGABAR(224000),
    CLIENT(324000),
    /**
     * Two constants share code 324000, so the reverse lookup keeps only one entry for it.
     */
    ACCOUNT(324000),  // ACCOUNT is alias of CLIENT and this intentionally has the same code
    SGAPMI(1124000),
    SGAUSR(1724000),
    SGPPPI(10324000),
    VDBEXPORT(10524000),
    INTERP_GEN1(11024000),
    INTERP_GEN2(11124000),
    PEER_NETWORK(2024000);

    private final int code;

    // create reverse lookup to map from code to enum value
    static final Map<Integer, EntityType> codeHash = new HashMap<>();
    static {
        // values() runs in declaration order, so for code 324000 ACCOUNT overwrites CLIENT and
        // from(324000) returns ACCOUNT.
        Arrays.stream(EntityType.values()).forEach(v -> {
            codeHash.put(v.code, v);
        });
    }

    EntityType(final int code) {
        this.code = code;
    }

    public static EntityType from(final int code) {
        // Throws RuntimeException for any code that no constant declares.
        return Optional.ofNullable(codeHash.get(code)).orElseThrow(() -> new RuntimeException("invalid enum value for EntityType:" + code));
    }

    /**
     * An instance method, so it needs an existing constant; valueOf throws
     * IllegalArgumentException for an unknown name.
     */
    public EntityType from(final String name) {
        return EntityType.valueOf(name);
    }

    public long code() {
        return this.code;
    }

    /**
     * Reports ACCOUNT as "CLIENT"; every other constant reports its own name.
     */
    public String commonName() {
        switch (this) {
            case ACCOUNT:   // account is an alias of client and should be reported as such
                return CLIENT.name();
            default:
                return this.name();
        }
    }
}
