/*
 * Implements the order subcommand, which either adds an order for a patient or lists a patient's
 * orders through OrderService. call() first refuses to run unless Gen2 is activated or forced,
 * then dispatches on the mutually exclusive --list and --add flags. Adding turns the
 * comma-separated phenotype and disease options into lists and passes them with the other order
 * options to OrderService.addOrder. Listing prints the returned records as indented JSON, or as a
 * fixed-width table with --flat. Failures in either path are caught in call(), handed to
 * handleException and mapped to exit code 1.
 */
package com.sg2.upload.cli.commands;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.sg2.upload.cli.account.AccountManager;
import com.sg2.upload.cli.converters.OrderTypeConverter;
import com.sg2.upload.cli.gen2.domain.OrderRecord;
import com.sg2.upload.cli.gen2.domain.OrderType;
import com.sg2.upload.cli.gen2.featuretoggle.FeatureToggleService;
import com.sg2.upload.cli.gen2.services.Gen2PatientService;
import com.sg2.upload.cli.gen2.services.OrderService;
import com.sg2.upload.cli.security.IsAuthenticated;
import com.sg2.upload.cli.tools.ClientLogger;
import com.sg2.upload.cli.tools.Console;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Command;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.ParentCommand;
import picocli.CommandLine.Spec;

@Command(name = "order", aliases = "o", description = "Manage patient orders")
public class SubCommand_Order extends BaseCommand {
    private static final Logger logger = LoggerFactory.getLogger(SubCommand_Order.class);
    /**
     * Shared by every instance; INDENT_OUTPUT makes the JSON listing pretty-printed over several
     * lines.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private final AccountManager accountManager;
    private final ClientLogger out;
    private final OrderService orderService;
    private final FeatureToggleService toggleService;
    private final Console console;
    private final Gen2PatientService gen2PatientService;

    /**
     * Picocli requires exactly one of --list or --add, so in call() exactly one of the two flags
     * is true.
     */
    @ArgGroup(exclusive = true, multiplicity = "1")
    Exclusive options;
    static class Exclusive {
        @Option(names = {"-l", "--list"}, required = true, description = "List orders for a patient")
        public boolean list;
        
        @Option(names = {"-a", "--add"}, required = true, description = "Add a new order for a patient")
        public boolean add;
    }

    @Option(names = "--patient-ref", required = true, description = "Patient reference ID")
    String patientRef;

    @Option(names = "--order-id", description = "Order ID to add")
    String orderId;

    @Option(names = "--virtual-panel", description = "Virtual Panel ID")
    String virtualPanelId;

    @Option(names = "--phenotypes", description = "Comma-separated list of HPO Phenotype IDs")
    String phenotypeIds;

    @Option(names = "--filter", description = "Cascade Filter ID")
    String filterId;

    @Option(names = "--patient-lock", description = "Lock the patient to prevent modifications")
    protected boolean patientLock;

    @Option(names = "--diseases", description = "Comma-separated list of disease IDs")
    String diseaseIds;

    /**
     * Converted from text by OrderTypeConverter; when the option is omitted the field stays null
     * and addOrder passes null as the order type.
     */
    @Option(names = "--order-type", description = "Order type (GEN1 or GEN2). Disease IDs only allowed with GEN2", converter = OrderTypeConverter.class)
    OrderType orderType;

    @Option(names = "--flat", description = "Display orders in flat format instead of JSON (for list command)")
    boolean flatOutput;

    @Spec
    CommandSpec spec;

    @ParentCommand
    private Command_Main parent;

    @Inject
    public SubCommand_Order(
            AccountManager accountManager,
            ClientLogger out,
            OrderService orderService,
            FeatureToggleService toggleService,
            Console console,
            Gen2PatientService gen2PatientService
        ) {
        super(out);
        this.accountManager = accountManager;
        this.out = out;
        this.orderService = orderService;
        this.toggleService = toggleService;
        this.console = console;
        this.gen2PatientService = gen2PatientService;
    }

    @Override
    @IsAuthenticated
    public Integer call() {
        try {
            // This check runs before any argument validation, so without Gen2 even a missing
            // --order-id reports the Gen2 message first.
            if(!this.toggleService.isGen2Activated() && !gen2Forced ) {
                throw new ParameterException(spec.commandLine(), "Listing/Adding orders is only supported with platform services (Gen2). " +
                    "Please use --force-platform to enable Gen2 services.");
            }

            if (options.add) {
                // An empty string counts as missing, so --order-id "" is rejected here just like
                // an absent option.
                if (orderId == null || orderId.isEmpty()) {
                    throw new ParameterException(spec.commandLine(), "--order-id is required when using --add.");
                }

                addOrder();
            } else if (options.list) {
                listOrders();
            }

            // Reached whenever the chosen action returns without throwing, including a listing
            // that only printed "No orders found".
            return 0;
        } catch (Exception e) {
            handleException(e);
            return 1;
        }
    }

    private void addOrder() throws Exception {
        // Validate required parameters
        if (orderId == null) {
            throw new ParameterException(spec.commandLine(), "Order ID is required");
        }

        // The order service checks the order first, then looks the patient up or creates it.

        // Parse comma-separated lists, handling nulls: "1, 2" gives "1" and "2"; "" gives an empty
        // list.
        List<String> phenotypeIdsList = this.phenotypeIds != null ? parseCommaSeparatedList(this.phenotypeIds) : Collections.emptyList();
        // Missing options become empty lists, never null, so the service always receives a list
        // for both phenotypes and diseases.
        List<String> diseaseIdsList = this.diseaseIds != null ? parseCommaSeparatedList(this.diseaseIds) : Collections.emptyList();

        // Add the order
        orderService.addOrder(
            patientRef, 
            orderId, 
            this.virtualPanelId, 
            phenotypeIdsList, 
            this.filterId, 
            patientLock, 
            diseaseIdsList,
            orderType != null ? orderType.toString() : null
        );

        out.info("Order added successfully.");
    }

    /**
     * Splits on commas, trims each piece and drops blanks, so " a, ,b " gives [a, b]; null or
     * whitespace-only input gives a new empty list.
     */
    private List<String> parseCommaSeparatedList(String input) {
        if (input == null || input.trim().isEmpty()) {
            return new ArrayList<>();
        }
        return Arrays.asList(input.split(",")).stream()
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }

    /**
     * Errors are logged here and reach call() as "Failed to list orders", so a failed listing
     * exits with 1.
     */
    private void listOrders() {
        try {
            logger.info("Looking up patient with reference: {}", patientRef);
            List<OrderRecord> orders = orderService.listOrders(this.patientRef);
            
            // An empty result prints a message and returns normally, so call() still exits with 0.
            if (orders.isEmpty()) {
                out.info("No orders found for patient " + patientRef);
                return;
            }

            if (flatOutput) {
                displayOrdersFlat(orders);
            } else {
                displayOrdersJson(orders);
            }
        } catch (Exception e) {
            logger.error("Error listing orders", e);
            throw new IllegalStateException("Failed to list orders: " + e.getMessage(), e);
        }
    }

    private void displayOrdersFlat(List<OrderRecord> orders) {
        out.info("Orders for patient " + patientRef + ":");
        // The header, the dashed separator and every row use the same format string so the columns
        // line up; a value longer than its width is not cut and pushes the later columns to the
        // right.
        out.info(String.format("%-10s %-20s %-30s %-30s %-20s %-30s %-30s %-10s %-30s %-10s",
                "ID", "Order ID", "Created At", "Updated At", "Virtual Panel", "Phenotypes", "Filter", "Lock", "Diseases", "Type"));
        out.info(String.format("%-10s %-20s %-30s %-30s %-20s %-30s %-30s %-10s %-30s %-10s",
                "----------", "--------------------", "------------------------------",
                "------------------------------", "--------------------", "------------------------------",
                "------------------------------", "----------", "------------------------------", "----------"));

        for (OrderRecord order : orders) {
            // A null phenotype or disease list prints as an empty cell, a null filter as empty and
            // a null order type as GEN1; any other null field prints as "null".
            out.info(String.format("%-10s %-20s %-30s %-30s %-20s %-30s %-30s %-10s %-30s %-10s",
                    order.id,
                    order.orderId,
                    order.createdAt,
                    order.updatedAt,
                    order.virtualPanelId,
                    String.join(", ", order.phenotypeIds != null ? order.phenotypeIds : new ArrayList<>()),
                    order.cascadeFilterId != null ? order.cascadeFilterId : "",
                    order.patientLock ? "Yes" : "No",
                    String.join(", ", order.diseaseIds != null ? order.diseaseIds : new ArrayList<>()),
                    order.orderType != null ? order.orderType : "GEN1"));
        }
    }

    private void displayOrdersJson(List<OrderRecord> orders) {
        try {
            // The whole list is serialised before anything is printed, so a failure leaves no
            // partial JSON ahead of the fallback table.
            String json = objectMapper.writeValueAsString(orders);
            out.info(json);
        } catch (JsonProcessingException e) {
            // The error goes to both the client output and the log; the records are then still
            // printed, so a serialisation error does not make the listing fail.
            out.error("Error converting orders to JSON: " + e.getMessage());
            logger.error("Error converting orders to JSON", e);
            // Fallback to flat format if JSON conversion fails
            displayOrdersFlat(orders);
        }
    }
}
