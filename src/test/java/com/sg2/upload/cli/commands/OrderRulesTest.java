/*
 * Runs SubCommand_Order through picocli with every service replaced by a proxy from fake(), which
 * records each method name called. An order for a new patient ref with disease IDs but no explicit
 * order type must fail with exit 1 and the GEN2 message, and the empty calls list proves the check
 * comes before any patient lookup, creation or GraphQL request. The toggle proxy records into its
 * own list, so reading the toggle does not count as a call.
 */
package com.sg2.upload.cli.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sg2.upload.cli.gen2.domain.Patient;
import com.sg2.upload.cli.gen2.domain.PmiRecord;
import com.sg2.upload.cli.gen2.featuretoggle.FeatureToggleService;
import com.sg2.upload.cli.gen2.services.Gen2PatientService;
import com.sg2.upload.cli.gen2.services.GraphqlService;
import com.sg2.upload.cli.gen2.services.OrderServiceImpl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import picocli.CommandLine;

/**
 * Rules of the order command that its job test does not reach.
 */
class OrderRulesTest {

    @Test
    void anOrderRefusedForItsDiseasesLeavesNoNewPatientBehind() {
        // Calls to the patient and GraphQL fakes land here; it must stay empty.
        List<String> calls = new ArrayList<>();
        PmiRecord pmi = new PmiRecord();
        pmi.id = 1L;
        pmi.personalInformationId = 2L;
        // The patient fake answers getPatientByRef with null, so NEW would be a new patient; every
        // other call gets a Patient around pmi. GraphQL answers "{}" and the toggle false.
        Gen2PatientService patients = fake(Gen2PatientService.class, calls, new Patient(pmi, null));
        GraphqlService graphql = fake(GraphqlService.class, calls, "{}");
        FeatureToggleService toggle = fake(FeatureToggleService.class, new ArrayList<>(), false);
        FileRulesTest.Recorder out = new FileRulesTest.Recorder();
        // The same Recorder serves as the command's logger and the order service's, so all
        // messages end up in one place.
        SubCommand_Order order = new SubCommand_Order(null, out, new OrderServiceImpl(graphql, patients, out), toggle, out, patients);

        // --diseases is given without an order type, which the command must refuse.
        int exit = new CommandLine(order).execute("-a", "--patient-ref", "NEW", "--order-id", "O-1", "--diseases", "1010", "-fp");

        assertEquals(1, exit, out.all());
        assertTrue(out.errors.toString().contains("Disease IDs can only be provided when order type is explicitly set to GEN2"), out.all());
        assertEquals(List.of(), calls, "no patient looked up or created, nothing sent");
    }

    /** An implementation answering every call with that value (null for getPatientByRef), recording the method names. */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, List<String> calls, Object answer) {
        // Each call is recorded before answering; getPatientByRef alone gets null, every other
        // method the given answer.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.add(method.getName());
            return method.getName().equals("getPatientByRef") ? null : answer;
        });
    }
}
