/*
 * Starts an embedded Jetty server for local development. It marks dev mode in system properties
 * and checks that the assets directory and the built WAR exist under the projectDir property. It
 * then serves the WAR at the root context and the assets directory as static files under /assets/.
 * The main thread waits in join until the server stops, and the server is destroyed on the way out
 * whether start succeeded or not.
 */
package com.mileren.newwebui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.webapp.WebAppContext;

/*************************************************
 This is the LOCAL DEVELOPMENT version
 *************************************************/
public class MyMainJava
{
    /**
     * If projectDir is unset, string concatenation yields a path beginning with "null/", which the
     * existence checks in main then reject with an exception.
     */
    private static final String WEB_PATH = System.getProperty("projectDir") + "/001_com/src/main/webapp/assets/";
    private static final String WAR_PATH = System.getProperty("projectDir") + "/target/v2.war";

    public static void main( String[] args ) throws Exception
    {
        // Set before server.start, so code running inside the web application can already read
        // these values.
        System.setProperty("com.mileren.ops-ui.dev-mode", Boolean.TRUE.toString());
        System.setProperty("com.gs.ops-ui.enabled", Boolean.FALSE.toString());

        final String jdbcV3Driver = System.getProperty("com.gs.jdbc.driver");
        if (jdbcV3Driver != null) {
            System.setProperty("com.gs.jdbc.driver", jdbcV3Driver);
        }
        System.out.println("jdbcV3Driver=" + jdbcV3Driver);

        BasicConfigurator.configure();

        Logger.getRootLogger().setLevel(Level.INFO);

        String contextPath = "/";

        File webDir = new File(WEB_PATH);
        if (!webDir.exists())
        {
            throw new Exception("WEB_PATH directory (" + WEB_PATH + ") does not exist");
        }

        File warPath = new File(WAR_PATH);
        if (!warPath.exists())
        {
            throw new Exception("WAR_PATH file (" + WAR_PATH + ") does not exist");
        }

        // Integer.getInteger falls back to 8091 when the property is unset or is not a valid
        // integer.
        int port = Integer.getInteger("com.mileren.ops-ui.dev-mode.port", 8091);
        System.out.println("Port [" + port + "] will be used by Jetty server");

        Server server = new Server(port);

        ContextHandlerCollection contexts = new ContextHandlerCollection();

        WebAppContext webAppContext = new WebAppContext();
        webAppContext.setContextPath(contextPath);
        webAppContext.setWar(WAR_PATH);

        // Jetty scans container-classpath jars whose paths match this pattern (servlet API, JSTL,
        // taglibs) as if they were part of the web application, so their tag library descriptors
        // can be found.
        webAppContext.setAttribute(
                "org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
                ".*/[^/]*servlet-api-[^/]*\\.jar$|.*/javax.servlet.jsp.jstl-.*\\.jar$|.*/.*taglibs*\\.jar$");

        // The initializer list is stored as a context attribute, and the starter bean runs those
        // initializers when the context starts; without this the JSP engine would not be set up.
        webAppContext.setAttribute("org.eclipse.jetty.containerInitializers", jspInitializers());
        webAppContext.addBean(new ServletContainerInitializersStarter(webAppContext), true);

        ResourceHandler resourceHandler = new ResourceHandler();

        ContextHandler context = new ContextHandler();
        context.setContextPath("/assets/");
        context.setResourceBase(WEB_PATH);
        context.setHandler(resourceHandler);

        // ContextHandlerCollection picks a handler by context path, so requests under /assets/ go
        // to the static handler and all others go to the web application at "/".
        contexts.addHandler(context);
        contexts.addHandler(webAppContext);

        try
        {
            server.setHandler(contexts);

            server.start();

            for (Connector connector : server.getConnectors())
            {
                System.out.println("connector: " + connector.getName() + ", protocols " + connector.getProtocols() +
                                   ", transport " + connector.getTransport());
            }

            server.join();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            server.destroy();
        }
    }

    /**
     * Wraps the Jasper JSP initializer in a one-element list, the form the containerInitializers
     * attribute takes; the null argument passes no annotated classes to it.
     */
    private static List<ContainerInitializer> jspInitializers()
    {
        JettyJasperInitializer sci = new JettyJasperInitializer();
        ContainerInitializer initializer = new ContainerInitializer(sci, null);
        List<ContainerInitializer> initializers = new ArrayList<>();
        initializers.add(initializer);

        return initializers;
    }
}
