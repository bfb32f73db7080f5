package example;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Starts the example Gate in Jetty on /* with sessions. The port is the system property "port"
 * (default 8080).
 */
public class Main {
    public static Server start(int port) throws Exception {
        Server server = new Server(port);
        // Sessions are enabled because pages call req.getSession() and Ajax keeps its answers in
        // the session.
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ctx.addServlet(new ServletHolder(new Gate()), "/*");
        server.setHandler(ctx);
        server.start();
        return server;
    }
    public static void main(String[] args) throws Exception {
        // With port 0 Jetty picks a free port. The printed URL reads the real port back from the
        // server.
        Server server = start(Integer.getInteger("port", 8080));
        System.out.println("open http://localhost:" + server.getURI().getPort() + "/index.html");
        server.join();
    }
}
