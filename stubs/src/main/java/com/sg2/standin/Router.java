// Stand-in for the platform's outside web services, for local runs and tests: sends each request to its handler.
package com.sg2.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Routes "METHOD /path/{param}/..." to handlers. Routes are tried in the order they were added;
 * a {name} segment matches any one segment. Paths that match no route are offered to the raw-path routes
 * (tested on the undecoded path, for names holding %2F). Unknown paths get 404. Each request is logged to stderr.
 */
public final class Router implements HttpHandler {
    public interface Handler {
        void handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segments = pattern.substring(1).split("/", -1);
            this.handler = handler;
        }

        Map<String, String> match(String method, String[] path) {
            if (!this.method.equals(method) || path.length != segments.length) return null;
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < path.length; i++) {
                String s = segments[i];
                if (s.startsWith("{") && s.endsWith("}")) params.put(s.substring(1, s.length() - 1), path[i]);
                else if (!s.equals(path[i])) return null;
            }
            return params;
        }
    }

    private static final class RawRoute {
        final String method;
        final Predicate<String> rawPath;
        final Handler handler;

        RawRoute(String method, Predicate<String> rawPath, Handler handler) {
            this.method = method;
            this.rawPath = rawPath;
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final List<RawRoute> rawRoutes = new ArrayList<>();

    public void add(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    /** A route tried after the pattern routes, on the raw (undecoded) request path. */
    public void addRaw(String method, Predicate<String> rawPath, Handler handler) {
        rawRoutes.add(new RawRoute(method, rawPath, handler));
    }

    @Override
    public void handle(HttpExchange exchange) {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String[] segments = path.substring(1).split("/", -1);
        Call call = null;
        try {
            for (Route r : routes) {
                Map<String, String> params = r.match(method, segments);
                if (params != null) {
                    call = new Call(exchange, params);
                    r.handler.handle(call);
                    break;
                }
            }
            if (call == null) {
                String raw = exchange.getRequestURI().getRawPath();
                for (RawRoute r : rawRoutes) {
                    if (r.method.equals(method) && r.rawPath.test(raw)) {
                        call = new Call(exchange, Map.of());
                        r.handler.handle(call);
                        break;
                    }
                }
            }
            if (call == null) {
                call = new Call(exchange, Map.of());
                throw new Call.Fail(404, "no such path: " + method + " " + path);
            }
        } catch (Call.Fail f) {
            reply(call, f.status, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply(call, 500, String.valueOf(e));
        } finally {
            System.err.println("[stand-in] " + method + " " + path + " -> " + (call == null ? 0 : call.status));
            exchange.close();
        }
    }

    private static void reply(Call call, int status, String message) {
        try {
            if (call != null && call.status == 0) call.json(status, Call.obj("error", message));
        } catch (Exception ignored) {
            // the client went away
        }
    }
}
