// Stand-in for the platform's outside web services, for local runs and tests: a small GraphQL reader shared by the GraphQL stand-ins.
package com.sg2.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.sg2.standin.Call.obj;

/**
 * Reads a GraphQL request body {"query", "variables"}: one operation (query or mutation, named or not, with
 * variable definitions), its top-level fields with their arguments (literals, enums, lists, objects, $variables)
 * and selection sets. Each top-level field is answered by a resolver that computes a value (maps, lists,
 * scalars) from the stand-in's state; the value is then cut down to exactly the selected fields, as a
 * GraphQL server does. A resolver that throws Call.Fail gives a null field and an entry in "errors".
 */
public final class Gql {
    /** Who calls: the token's user and the client (tenant) the call is for. */
    public static final class Who {
        public final long userId;
        public final long clientId;

        Who(long userId, long clientId) {
            this.userId = userId;
            this.clientId = clientId;
        }
    }

    public interface Resolver {
        Object resolve(JsonNode args, Who who) throws Exception;
    }

    /** One selected field: alias, name, arguments (variables substituted) and sub-selection (empty for scalars). */
    public static final class Field {
        public String alias;
        public String name;
        public final ObjectNode args = JsonNodeFactory.instance.objectNode();
        public final List<Field> selection = new ArrayList<>();
    }

    private Gql() {
    }

    /**
     * Answers a POST to a GraphQL endpoint. The bearer token must be a DDM key or an IAM "account" JWT; the
     * tenant is the token's client, and X-Auth-Tenant, when sent, must name the same client.
     */
    public static void serve(Call c, State state, Map<String, Resolver> resolvers) throws Exception {
        State.Caller caller = state.caller(c.bearer(), "account");
        long tenant = state.tenant(caller, c.header("X-Auth-Tenant"));
        Who who = new Who(caller.userId, tenant);
        JsonNode body = c.json();
        List<Field> fields;
        try {
            fields = parse(body.path("query").asText(""), body.path("variables"));
        } catch (IllegalArgumentException e) {
            c.json(200, obj("data", null, "errors", List.of(obj("message", "syntax: " + e.getMessage()))));
            return;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        List<Object> errors = new ArrayList<>();
        for (Field f : fields) {
            Resolver r = resolvers.get(f.name);
            Object value = null;
            if (r == null) {
                // An unknown top-level field gives a null value and an error, and the other fields
                // still run; a GraphQL server instead rejects the whole request at validation and
                // runs no field.
                errors.add(obj("message", "unknown field " + f.name, "path", List.of(f.alias)));
            } else {
                try {
                    value = project(r.resolve(f.args, who), f.selection);
                } catch (Call.Fail e) {
                    errors.add(obj("message", e.getMessage(), "path", List.of(f.alias)));
                }
            }
            data.put(f.alias, value);
        }
        c.json(200, errors.isEmpty() ? obj("data", data) : obj("data", data, "errors", errors));
    }

    /** Keeps only the selected fields of maps (recursively, through lists); unknown fields come out null. */
    @SuppressWarnings("unchecked")
    static Object project(Object value, List<Field> selection) {
        if (value == null || selection.isEmpty()) return value;
        if (value instanceof Collection) {
            List<Object> out = new ArrayList<>();
            for (Object v : (Collection<Object>) value) out.add(project(v, selection));
            return out;
        }
        if (!(value instanceof Map)) return value;
        Map<String, Object> map = (Map<String, Object>) value;
        Map<String, Object> out = new LinkedHashMap<>();
        // A selected __typename comes out null here, whereas GraphQL answers it with the object's
        // type name.
        for (Field f : selection) out.put(f.alias, project(map.get(f.name), f.selection));
        return out;
    }

    // ---- argument helpers for resolvers

    public static Long longArg(JsonNode args, String name) {
        JsonNode n = args.get(name);
        if (n == null || n.isNull()) return null;
        if (n.isNumber()) return n.longValue();
        try {
            return Long.parseLong(n.asText().trim());
        } catch (NumberFormatException e) {
            throw new Call.Fail(400, name + " must be a number");
        }
    }

    public static long requiredLong(JsonNode args, String name) {
        Long v = longArg(args, name);
        if (v == null) throw new Call.Fail(400, name + " is required");
        return v;
    }

    public static String textArg(JsonNode args, String name) {
        JsonNode n = args.get(name);
        return n == null || n.isNull() ? null : n.asText();
    }

    // ---- the reader

    /** The top-level fields of the (single) operation in the document, with variables substituted. */
    public static List<Field> parse(String query, JsonNode variables) {
        Reader r = new Reader(query, variables == null || variables.isNull() ? JsonNodeFactory.instance.objectNode() : variables);
        return r.document();
    }

    private static final class Reader {
        private final String s;
        private final JsonNode variables;
        private int i;

        Reader(String s, JsonNode variables) {
            this.s = s;
            this.variables = variables;
        }

        List<Field> document() {
            skip();
            if (peekName()) {
                String kind = name();
                if (!kind.equals("query") && !kind.equals("mutation")) throw error("expected query or mutation, got " + kind);
                skip();
                if (peekName()) name();
                skip();
                if (at('(')) variableDefinitions();
            }
            List<Field> fields = selectionSet();
            skip();
            // Only one operation is read and operationName is not looked at, whereas GraphQL
            // accepts several operations in one document and runs the one that operationName
            // names.
            if (i < s.length()) throw error("only one operation is read");
            return fields;
        }

        private void variableDefinitions() {
            expect('(');
            while (!at(')')) {
                expect('$');
                name();
                expect(':');
                type();
                if (at('=')) {
                    expect('=');
                    // The default value is read and then dropped, so a variable that "variables"
                    // leaves out becomes null in value(), while GraphQL would use the declared
                    // default.
                    value();
                }
            }
            expect(')');
        }

        private void type() {
            if (at('[')) {
                expect('[');
                type();
                expect(']');
            } else {
                name();
            }
            if (at('!')) expect('!');
        }

        private List<Field> selectionSet() {
            expect('{');
            List<Field> fields = new ArrayList<>();
            while (!at('}')) fields.add(field());
            expect('}');
            return fields;
        }

        private Field field() {
            Field f = new Field();
            // Fragment spreads (...), inline fragments and directives (@include, @skip) are not
            // read: they end in a "name expected" error, though GraphQL allows them.
            String first = name();
            if (at(':')) {
                expect(':');
                f.alias = first;
                f.name = name();
            } else {
                f.alias = first;
                f.name = first;
            }
            if (at('(')) {
                expect('(');
                while (!at(')')) {
                    String arg = name();
                    expect(':');
                    f.args.set(arg, value());
                }
                expect(')');
            }
            if (at('{')) f.selection.addAll(selectionSet());
            return f;
        }

        private JsonNode value() {
            skip();
            if (i >= s.length()) throw error("value expected");
            char ch = s.charAt(i);
            JsonNodeFactory nf = JsonNodeFactory.instance;
            if (ch == '$') {
                i++;
                JsonNode v = variables.get(name());
                return v == null ? NullNode.getInstance() : v;
            }
            // Block strings (""") are not read as such: the first two quotes give an empty string,
            // unlike GraphQL, where they open a multi-line string.
            if (ch == '"') return nf.textNode(string());
            if (ch == '[') {
                expect('[');
                ArrayNode a = nf.arrayNode();
                while (!at(']')) a.add(value());
                expect(']');
                return a;
            }
            if (ch == '{') {
                expect('{');
                ObjectNode o = nf.objectNode();
                while (!at('}')) {
                    String k = name();
                    expect(':');
                    o.set(k, value());
                }
                expect('}');
                return o;
            }
            if (ch == '-' || Character.isDigit(ch)) return number();
            String word = name();
            switch (word) {
                case "true": return nf.booleanNode(true);
                case "false": return nf.booleanNode(false);
                case "null": return NullNode.getInstance();
                default: return nf.textNode(word); // an enum value
            }
        }

        private JsonNode number() {
            int start = i;
            if (s.charAt(i) == '-') i++;
            boolean fraction = false;
            while (i < s.length() && (Character.isDigit(s.charAt(i)) || "+-.eE".indexOf(s.charAt(i)) >= 0)) {
                if (s.charAt(i) == '.' || s.charAt(i) == 'e' || s.charAt(i) == 'E') fraction = true;
                i++;
            }
            String t = s.substring(start, i);
            try {
                return fraction ? JsonNodeFactory.instance.numberNode(Double.parseDouble(t))
                        : JsonNodeFactory.instance.numberNode(Long.parseLong(t));
            } catch (NumberFormatException e) {
                throw error("bad number " + t);
            }
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            i++; // opening quote
            while (i < s.length() && s.charAt(i) != '"') {
                char ch = s.charAt(i++);
                if (ch != '\\') {
                    sb.append(ch);
                    continue;
                }
                if (i >= s.length()) break;
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: sb.append(e); // \" \\ \/
                }
            }
            if (i >= s.length()) throw error("unterminated string");
            i++; // closing quote
            return sb.toString();
        }

        private boolean peekName() {
            return i < s.length() && (Character.isLetter(s.charAt(i)) || s.charAt(i) == '_');
        }

        private String name() {
            skip();
            if (!peekName()) throw error("name expected");
            int start = i;
            while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) i++;
            return s.substring(start, i);
        }

        /** Skips blanks, commas (insignificant in GraphQL) and # comments. */
        private void skip() {
            while (i < s.length()) {
                char ch = s.charAt(i);
                if (Character.isWhitespace(ch) || ch == ',') {
                    i++;
                } else if (ch == '#') {
                    while (i < s.length() && s.charAt(i) != '\n') i++;
                } else {
                    break;
                }
            }
        }

        private boolean at(char ch) {
            skip();
            return i < s.length() && s.charAt(i) == ch;
        }

        private void expect(char ch) {
            if (!at(ch)) throw error("'" + ch + "' expected");
            i++;
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException(what + " at offset " + i);
        }
    }
}
