package renmenia;

import java.awt.Desktop;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import javax.xml.bind.JAXB;

import fxlauncher.FXManifest;

/**
 * Update steps of the launcher: the library's, plus the offline mode, the proxy, the open-file
 * handler and the previous manifest that a declined update goes back to.
 */
public abstract class AbstractLauncher<APP> extends fxlauncher.AbstractLauncher<APP>
{
    protected static final Logger log = Logger.getLogger(AbstractLauncher.class.getName());

    /** True when the user chose the offline mode in the welcome popup. */
    protected boolean isGrad3DFullOFFLINE = false;

    /** host:port of the proxy to the update site, or null when there is none. */
    protected String proxyInfos = null;

    /** The embedded app.xml, read once: the update site's uri and the default cache dir. */
    private final FXManifest embeddedManifest =
            JAXB.unmarshal(fxlauncher.AbstractLauncher.class.getResource("/app.xml"), FXManifest.class);

    /** Manifest the cache held before the first sync; null when nothing was installed. */
    private FXManifest previousManifest = null;
    private boolean previousManifestRead = false;

    @Override
    public abstract LauncherParams getParameters();

    /**
     * Turns on the system proxy settings and keeps the proxy to the update site, if any.
     */
    protected void initProxy()
    {
        System.setProperty("java.net.useSystemProxies", "true");
        for (Proxy proxy : ProxySelector.getDefault().select(embeddedManifest.getFXAppURI()))
        {
            if (proxy.address() instanceof InetSocketAddress)
            {
                InetSocketAddress address = (InetSocketAddress) proxy.address();
                proxyInfos = address.getHostString() + ":" + address.getPort();
                log.info("proxy : " + proxyInfos);
                return;
            }
        }
    }

    /**
     * On macOS, the first file opened with the application is handed on to it.
     */
    protected void initNative()
    {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_FILE))
        {
            Desktop.getDesktop().setOpenFileHandler(e -> Grad3D.fileFromMacSystem = e.getFiles().get(0));
        }
    }

    /**
     * @return true when nothing is installed yet, so the offline mode can't work.
     */
    protected boolean needConnexionForFirstInstall()
    {
        return !Files.exists(cachedManifestPath());
    }

    /**
     * Keeps the cached manifest the first time, then syncs it with the update site.
     */
    @Override
    protected void syncManifest() throws Exception
    {
        if (!previousManifestRead)
        {
            previousManifestRead = true;
            Path path = cachedManifestPath();
            previousManifest = Files.exists(path) ? JAXB.unmarshal(path.toFile(), FXManifest.class) : null;
        }
        super.syncManifest();
    }

    protected boolean isFirstInstall()
    {
        return previousManifest == null;
    }

    /**
     * @param currentPlatformOnly true to check only the files for this OS.
     * @return true when a file of the synced manifest is missing from the cache or differs there.
     */
    protected boolean needFileUpdates(boolean currentPlatformOnly)
    {
        Path cacheDir = manifest.resolveCacheDir(getParameters().getNamed());
        return manifest.files.stream()
                .filter(file -> !currentPlatformOnly || file.loadForCurrentPlatform())
                .anyMatch(file -> file.needsUpdate(cacheDir));
    }

    /**
     * Goes back to the previous manifest, in memory and in the cache, so that the installed files
     * are started and the update is offered again at the next start.
     */
    protected void setPreviousManifest()
    {
        if (previousManifest != null)
        {
            manifest = previousManifest;
            JAXB.marshal(previousManifest, cachedManifestPath().toFile());
        }
    }

    /**
     * Forgets the previous manifest once the new files are in.
     */
    protected void deletePreviousManifest()
    {
        previousManifest = null;
    }

    private Path cachedManifestPath()
    {
        return embeddedManifest.getPath(embeddedManifest.resolveCacheDir(getParameters().getNamed()));
    }
}
