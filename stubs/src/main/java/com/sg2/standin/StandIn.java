// Stand-in for the platform's outside web services (DDM, IAM, feature toggle, GraphQL services, SGA/SGP, BAR and Upload APIs, file service, FIC and interpretation services, blob storage), for local runs and tests.
package com.sg2.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP server on one port answering for all the outside services.
 * Run: java -jar sg-standin-1.0.0.jar [port] (default 8090). In tests: StandIn.start(0), then port(), state(), stop().
 */
public final class StandIn implements AutoCloseable {
    private final HttpServer server;
    private final ExecutorService pool;
    private final State state;

    private StandIn(HttpServer server, ExecutorService pool, State state) {
        this.server = server;
        this.pool = pool;
        this.state = state;
    }

    public static void main(String[] args) throws IOException {
        StandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.err.println("[stand-in] listening on " + s.url());
    }

    /** Starts on that port (0 = a free port) with the initial data file. */
    public static StandIn start(int port) throws IOException {
        return start(port, State.load());
    }

    public static StandIn start(int port, State state) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        state.setBaseUrl("http://localhost:" + server.getAddress().getPort());
        Router router = new Router();
        new Ddm(state).register(router);
        new Iam(state).register(router);
        new FeatureToggle(state).register(router);
        new Accounts(state).register(router);
        new Products(state).register(router);
        new Pmi(state).register(router);
        new GenomicData(state).register(router);
        new AnalysisMgmt(state).register(router);
        new Sgp(state).register(router);
        new Idispatch(state).register(router);
        new BarApi(state).register(router);
        new BarFiles(state).register(router);
        new UploadApi(state).register(router);
        new FileService(state).register(router);
        new FicService(state).register(router);
        new Interpretation(state).register(router);
        new Blob(state).register(router);
        server.createContext("/", router);
        ExecutorService pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
        return new StandIn(server, pool, state);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://localhost:{port} */
    public String url() {
        return state.baseUrl();
    }

    public State state() {
        return state;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    @Override
    public void close() {
        stop();
    }
}
