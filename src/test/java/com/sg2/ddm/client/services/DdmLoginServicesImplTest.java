/*
 * Checks that the cells from GridTokenGenerator are valid and distinct, and that
 * DdmLoginServicesImpl signs in against a StandIn server only when the grid token matches the
 * cells sent with it.
 */
package com.sg2.ddm.client.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sg2.commons.lib.exceptions.SGEx_Unauthorized;
import com.sg2.ddm.client.to.DdmAuth;
import com.sg2.standin.StandIn;
import com.sg2.standin.State;
import com.sg2.upload.cli.tools.GridTokenGenerator;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DdmLoginServicesImplTest {
    @Test
    void theGridTokenIsCheckedAtTheCoordinatesGiven() throws Exception {
        try (StandIn standIn = StandIn.start(0)) {
            State.User user = standIn.state().seededUser();
            char[] coords = GridTokenGenerator.generate("test");
            Set<String> cells = new HashSet<>();
            // Coords hold column-row pairs, so each step reads one cell, e.g. B then 3; the set
            // drops repeats, so a size of three proves the cells distinct.
            for (int i = 0; i < coords.length; i += 2) {
                assertTrue(coords[i] >= 'A' && coords[i] <= 'E' && coords[i + 1] >= '1' && coords[i + 1] <= '5');
                cells.add("" + coords[i] + coords[i + 1]);
            }
            assertEquals(3, cells.size(), "three distinct cells");

            DdmLoginServicesImpl ddm = new DdmLoginServicesImpl();
            String grid = user.grid(new String(coords));
            DdmAuth auth = ddm.login(user.loginUsername, user.password, coords, grid, standIn.url());
            assertEquals(user.id, auth.user_id);
            assertTrue(auth.cookie.startsWith("DDMSESSION="), auth.cookie);

            // Reversing, e.g. B3D1E5 into 5E1D3B, puts each row before its column, so these cells
            // no longer match the token and the same grid must be refused.
            char[] otherCells = new StringBuilder(new String(coords)).reverse().toString().toCharArray();
            assertThrows(SGEx_Unauthorized.class, () -> ddm.login(user.loginUsername, user.password, otherCells, grid, standIn.url()));
        }
    }
}
