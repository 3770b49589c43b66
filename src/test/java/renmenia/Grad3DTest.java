/*
 * Runs Grad3D.main on its own thread against an HttpServer that serves a temporary site folder at
 * the host and port of the /app.xml uri, with a temporary cache dir, then checks which StandInApp
 * lines reach the captured stdout. compileStandIn runs once and compiles StandInApp. Before each
 * test, startSite binds the server, records every path it serves, redirects System.out and starts
 * watching for shown windows; stopSite undoes these. Each test publishes a jar of StandInApp with
 * CreateManifest, launches, and answers the popups on the event thread through await and click.
 */
package renmenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;
import javax.xml.bind.JAXB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import fxlauncher.CreateManifest;
import fxlauncher.FXManifest;
import renmenia.swingui.PopupMain;

/**
 * Runs Grad3D.main against an update site served from a temporary folder at the uri of the
 * embedded app.xml, with a temporary cache dir, and clicks through its popups.
 */
class Grad3DTest
{
    /**
     * Read from the /app.xml resource, so the server binds to the host and port that the launcher
     * fetches from.
     */
    static final URI SITE_URI = JAXB.unmarshal(Grad3DTest.class.getResource("/app.xml"), FXManifest.class).uri;
    static Path standInClasses;

    @TempDir
    Path site;
    @TempDir
    Path cache;
    HttpServer server;
    /**
     * Paths in the order they were served; install clears it so a test sees only its own
     * downloads.
     */
    final List<String> requests = new ArrayList<>();
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout;
    String[] args;
    /** Windows whose COMPONENT_SHOWN event was dispatched: a JOptionPane resets its value then. */
    final Set<Object> shown = ConcurrentHashMap.newKeySet();
    /**
     * Registered in startSite for component events only; question() accepts only dialogs already
     * in shown, so an answer set before the pane's reset on showing is not lost.
     */
    final AWTEventListener shownListener = e ->
    {
        if (e.getID() == ComponentEvent.COMPONENT_SHOWN)
            shown.add(e.getSource());
    };

    @BeforeAll
    static void compileStandIn(@TempDir Path dir)
    {
        standInClasses = dir;
        // The source path is relative to the working directory; javac returns 0 only on success,
        // so a compile error fails every test.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), "stubs/standin/StandInApp.java"));
    }

    @BeforeEach
    void startSite() throws IOException
    {
        // Fails with an exception if the port of SITE_URI is already taken; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress(SITE_URI.getHost(), SITE_URI.getPort()), 0);
        server.createContext("/", exchange ->
        {
            requests.add(exchange.getRequestURI().getPath());
            // The leading slash is dropped, so "/standin.jar" is read from site/standin.jar.
            byte[] body = Files.readAllBytes(site.resolve(exchange.getRequestURI().getPath().substring(1)));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Toolkit.getDefaultToolkit().addAWTEventListener(shownListener, AWTEvent.COMPONENT_EVENT_MASK);
        stdout = System.out;
        // Autoflush makes each println of StandInApp reach out as soon as it is printed.
        System.setOut(new PrintStream(out, true));
        // started() compares with Arrays.toString of these exact args, so they must reach
        // StandInApp unchanged; the cache dir keeps each test's install apart.
        args = new String[] { "hello", "--cache-dir=" + cache, "--logfile=" + cache.resolve("launcher.log") };
    }

    @AfterEach
    void stopSite()
    {
        System.setOut(stdout);
        Toolkit.getDefaultToolkit().removeAWTEventListener(shownListener);
        server.stop(0);
    }

    @Test
    void firstInstallWaitsForTheTimerThenDownloadsAndStartsOnce() throws Exception
    {
        publish("1");
        FutureTask<Void> launcher = launch();
        PopupMain popup = await(this::popup);
        // With nothing installed, neither button is enabled, and the launcher still ends with no
        // click within the 60 s of get.
        assertFalse(popup.getOfflineButton().isEnabled());
        assertFalse(popup.getOnlineButton().isEnabled());
        launcher.get(60, TimeUnit.SECONDS);
        assertTrue(Files.exists(cache.resolve("standin.jar")));
        // Exactly one line, version 1 from the jar's Implementation-Version, so the application
        // was started once.
        assertEquals(List.of("StandInApp 1 started with " + Arrays.toString(args)), started());
    }

    @Test
    void upToDateOnlineStartsWithoutDownloading() throws Exception
    {
        install();
        FutureTask<Void> launcher = launch();
        click(await(this::popup).getOnlineButton()::doClick);
        launcher.get(60, TimeUnit.SECONDS);
        // The supplier prints all served paths only when the assertion fails.
        assertFalse(requests.contains("/standin.jar"), requests::toString);
        assertEquals(List.of("StandInApp 1 started with " + Arrays.toString(args)), started());
    }

    @Test
    void newVersionIsInstalledOnlyWhenTheUserSaysYes() throws Exception
    {
        install();
        // The version 1 timestamp, read before publish("2") overwrites the site's app.xml.
        Long installed = JAXB.unmarshal(site.resolve("app.xml").toFile(), FXManifest.class).ts;
        publish("2");
        FutureTask<Void> launcher = launch();
        click(await(this::popup).getOnlineButton()::doClick);
        answer(JOptionPane.NO_OPTION);
        launcher.get(60, TimeUnit.SECONDS);
        assertEquals(List.of("StandInApp 1 started with " + Arrays.toString(args)), started());
        // The cached manifest still holds the version 1 timestamp after NO, so the update is
        // offered again at the next launch below.
        assertEquals(installed, JAXB.unmarshal(cache.resolve("standin.StandInApp.xml").toFile(), FXManifest.class).ts);

        // Clears the first launch's lines so started() sees only the second launch.
        out.reset();
        launcher = launch();
        click(await(this::popup).getOnlineButton()::doClick);
        answer(JOptionPane.YES_OPTION);
        launcher.get(60, TimeUnit.SECONDS);
        assertEquals(List.of("StandInApp 2 started with " + Arrays.toString(args)), started());
    }

    @Test
    void offlineWhileTheSiteIsDownStartsFromTheCache() throws Exception
    {
        install();
        // With the server stopped, any request to the site fails, so only the cache can serve the
        // start.
        server.stop(0);
        FutureTask<Void> launcher = launch();
        click(await(this::popup).getOfflineButton()::doClick);
        launcher.get(60, TimeUnit.SECONDS);
        List<String> expected = new ArrayList<>(Arrays.asList(args));
        // Offline mode adds "offline" after the user's args.
        expected.add("offline");
        assertEquals(List.of("StandInApp 1 started with " + expected), started());
    }

    @Test
    void initProxyKeepsTheProxyToTheUpdateSite()
    {
        ProxySelector system = ProxySelector.getDefault();
        // Returns the proxy only for the site's app.xml uri, for example
        // SITE_URI.resolve("app.xml"), and NO_PROXY for anything else, so the assertion holds only
        // if initProxy asks for that exact uri.
        ProxySelector.setDefault(new ProxySelector()
        {
            @Override
            public List<Proxy> select(URI uri)
            {
                // createUnresolved avoids a DNS lookup, and getHostString then gives back
                // "proxy.test" as written.
                return List.of(uri.equals(SITE_URI.resolve("app.xml"))
                        ? new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.test", 3128)) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe)
            {
            }
        });
        try
        {
            Grad3D launcher = new Grad3D(new LauncherParams(List.of()));
            launcher.initProxy();
            assertEquals("proxy.test:3128", launcher.proxyInfos);
        }
        finally
        {
            // Restored in finally so later tests use the system selector even if the assertion
            // fails.
            ProxySelector.setDefault(system);
        }
    }

    /** Writes version of the stand-in application to the site, with the library's manifest. */
    void publish(String version) throws Exception
    {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // StandInApp prints this as its version, for example "StandInApp 2 started with [...]".
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(site.resolve("standin.jar")), manifest))
        {
            // The entry path matches the package so the class loader finds standin.StandInApp.
            jar.putNextEntry(new JarEntry("standin/StandInApp.class"));
            jar.write(Files.readAllBytes(standInClasses.resolve("standin/StandInApp.class")));
        }
        // Arguments are the base uri, the main class and the folder; the test then reads app.xml
        // from site.
        CreateManifest.main(new String[] { SITE_URI.toString(), "standin.StandInApp", site.toString() });
    }

    /** First install of version 1, then forgets what it printed and requested. */
    void install() throws Exception
    {
        publish("1");
        // No click is needed here because a first install goes on without input, as the first test
        // shows.
        launch().get(60, TimeUnit.SECONDS);
        out.reset();
        requests.clear();
    }

    FutureTask<Void> launch()
    {
        // A FutureTask lets get rethrow anything main throws and bounds each launch with a
        // timeout.
        FutureTask<Void> launcher = new FutureTask<>(() ->
        {
            Grad3D.main(args);
            return null;
        });
        new Thread(launcher).start();
        return launcher;
    }

    List<String> started()
    {
        return out.toString().lines().filter(line -> line.startsWith("StandInApp")).collect(Collectors.toList());
    }

    /** The welcome popup, once Grad3D has added its button listeners. */
    PopupMain popup()
    {
        // Also requires an action listener on the online button, so a click is not sent before
        // Grad3D has wired the buttons.
        return (PopupMain) Arrays.stream(Window.getWindows()).filter(w -> w instanceof PopupMain && w.isShowing()
                && ((PopupMain) w).getOnlineButton().getActionListeners().length > 0).findFirst().orElse(null);
    }

    JOptionPane question()
    {
        // A dialog built by JOptionPane holds the pane as component 0 of its content pane.
        return Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing() && shown.contains(w))
                .map(w -> ((JDialog) w).getContentPane().getComponent(0))
                .filter(c -> c instanceof JOptionPane).map(c -> (JOptionPane) c).findFirst().orElse(null);
    }

    /**
     * Answers the update question. A dialog hidden before its modal loop began stays blocked, so
     * it is hidden again until the launcher disposes it.
     */
    void answer(int option) throws Exception
    {
        JOptionPane question = await(this::question);
        Window dialog = SwingUtilities.getWindowAncestor(question);
        click(() -> question.setValue(option));
        // Up to 40 × 50 ms = 2 s; every 10th pass, every 0.5 s, hides the dialog again, and the
        // loop stops as soon as it is disposed.
        for (int i = 1; i <= 40 && dialog.isDisplayable(); i++)
        {
            Thread.sleep(50);
            if (i % 10 == 0)
                click(() -> dialog.setVisible(false));
        }
    }

    static <T> T await(Supplier<T> find) throws InterruptedException
    {
        // 400 × 50 ms gives the 20 s of the failure message.
        for (int i = 0; i < 400; i++)
        {
            T found = find.get();
            if (found != null)
                return found;
            Thread.sleep(50);
        }
        throw new AssertionError("not shown within 20 s");
    }

    static void click(Runnable action) throws Exception
    {
        // Runs the action on the event dispatch thread and blocks until it has finished.
        SwingUtilities.invokeAndWait(action);
    }
}
