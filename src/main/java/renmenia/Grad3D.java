/*
 * Starts the launcher from command-line arguments, shows a welcome dialog that offers offline or
 * online mode, then synchronises files and starts the application's main class by reflection. main
 * builds the parameters and calls processWithAskForOfflineMode, which loads the message bundle and
 * opens PopupMain. The calling thread then polls a volatile flag, which the button listeners or a
 * Swing Timer set through chooseMode on the event thread. Once the flag is set, stopWelcomePopup
 * switches to the progress card and runs process, which syncs the manifest, may ask before
 * updating files, then builds the environment and calls launchApp. updateProgress feeds the
 * progress bar and closes the popup at 100%.
 */
package renmenia;

import renmenia.swingui.ImageFactory;
import renmenia.swingui.PopupMain;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Main launcher.<br>
 * This is run as a java application, asks for the offline mode, downloads/updates the needed files
 * and then starts the application.
 */
public class Grad3D extends AbstractLauncher<Object>
{

    /** Launcher params. */
    private LauncherParams parameters;

    /** Loaded application class. */
    private Class<?> appClass;

    /**
     * Message bundle loaded once by initBundle; the popup texts and the update confirmation dialog
     * both read from it, so initBundle must run before either.
     */
    ResourceBundle bundle = null;

    /**
     * Created in startWelcomePopup; updateProgress and disposePopupChargement skip their work
     * while it is still null.
     */
    PopupMain popupMain = null;
    Timer welcomeTimer = null;

    /**
     * When non-null, its absolute path is appended to the program arguments in launchApp.
     */
    static File fileFromMacSystem = null;

    public Grad3D(LauncherParams parameters)
    {
        this.parameters = parameters;
    }

    /**
     * Main method.
     *
     * @param args command line argument strings
     * @throws Exception on any error
     */
    public static void main(final String[] args) throws Exception
    {
        LauncherParams parameters = new LauncherParams(Arrays.asList(args));
        Grad3D launcher = new Grad3D(parameters);
        launcher.processWithAskForOfflineMode();
        if (System.getProperty("os.name").contains("OS X"))
        {
        }
    }

    /**
     * Processing main method. <br>
     */
    protected void processWithAskForOfflineMode() throws Exception
    {
        // The bundle must be loaded before the popup is built, because PopupMain reads its title
        // and button texts from it.
        initBundle();
        // When a connection is needed for the first install, the popup is built in first-install
        // mode, which disables both buttons; only the timer can then pick a mode, and it always
        // picks online.
        if(!needConnexionForFirstInstall())
        {
            startWelcomePopup(bundle, false);
        }
        else
        {
            startWelcomePopup(bundle, true);
        }
    }


    /**
     * Polled by the wait loop on the calling thread. chooseMode sets it from the button listeners
     * or the timer, which run on the Swing event thread.
     */
    volatile Boolean endOfWelcomePopup = false;
    /**
     * Blocks the calling thread until a mode is chosen, then continues on that same thread into
     * stopWelcomePopup and process.
     */
    private void startWelcomePopup(ResourceBundle bundle, boolean isFirstInstall) throws InterruptedException, InvocationTargetException
    {
                // after three ticks without a choice, the online mode is selected
                welcomeTimer = new Timer(1000, new ActionListener()
                {
                    // Ticks 1 to 3 raise counter from 0 to 3, and the fourth tick, about four
                    // seconds after start, picks online mode; a button click stops the timer
                    // earlier through chooseMode.
                    int counter = 0;
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        if(counter>=3)
                        {
                            chooseMode(false);
                        }
                        else
                        {
                            System.out.println("je wait +1");
                            counter++;
                        }
                    }
                });
                popupMain = new PopupMain(bundle,isFirstInstall);
                // The listeners are added after welcomeTimer is assigned, so chooseMode always
                // finds a timer to stop.
                popupMain.getOfflineButton().addActionListener(e -> chooseMode(true));
                popupMain.getOnlineButton().addActionListener(e -> chooseMode(false));
                welcomeTimer.start();
                // Polls every 100 ms; the volatile flag makes the write from the event thread
                // visible to this thread.
                while(!endOfWelcomePopup)
                {
                    Thread.sleep(100);
                }

                stopWelcomePopup();
    }

    /**
     * Records the mode and releases the wait loop; stopping the timer keeps a later tick from
     * calling this again with online mode after an offline click.
     */
    public void chooseMode(boolean isOffline)
    {
        isGrad3DFullOFFLINE = isOffline;
        endOfWelcomePopup = true;
        if(welcomeTimer!=null)
            welcomeTimer.stop();
    }

    private void stopWelcomePopup()
    {
        System.out.println("stopWelcomePopup");
        if(welcomeTimer!=null)
            welcomeTimer.stop();

        // In offline mode the loading popup is disposed before the progress card is shown.
        if(isGrad3DFullOFFLINE)
        {
            disposePopupChargement();
        }
        popupMain.showProgress();

        System.out.println("stop welcome popup with offline mode="+isGrad3DFullOFFLINE);
        try
        {
            process();
        }
        catch (Exception ex)
        {
            // Any failure during process is logged, and the popup is closed so that no window
            // stays open.
            Logger.getLogger(Grad3D.class.getName()).log(Level.SEVERE, null, ex);
            disposePopupChargement();
        }
    }

    /**
     * Processing main method. <br>
     * <ul>
     * <li> initProxy(), initNative(), syncManifest()
     * <li> syncFiles() if updates are needed
     * <li> createApplicationEnvironment()
     * <li> launchApp()
     * </ul>
     *
     */
    protected void process() throws Exception
    {
        initProxy();
        initNative();
        syncManifest();
        // The parameters are rebuilt with the manifest, so syncManifest must run before this line.
        parameters = new LauncherParams(parameters, getManifest());
        setupLogFile();
        checkSSLIgnoreflag();
        updateManifest();
        boolean needUpdates = needFileUpdates(true);
        if (needUpdates)
        {
            System.out.println("update necessaire");
            // The user is asked only when an existing install runs in online mode; a first install
            // or an offline run synchronises files without asking.
            if((!isFirstInstall()) && !isGrad3DFullOFFLINE)
            {
                System.out.println("affichage popup oui - non");
                int dialogResult = JOptionPane.showConfirmDialog(null, bundle.getString("popup.question.update.message"),
                        bundle.getString("popup.question.update.title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, ImageFactory.ICONE_LOGICIEL);
                // Yes downloads the files and drops the previous manifest; No calls
                // setPreviousManifest instead, the same step taken when nothing needs updating.
                if(dialogResult == JOptionPane.YES_OPTION)
                {
                    syncFiles();
                    deletePreviousManifest();
                }
                else
                {
                    setPreviousManifest();
                }
            }
            else
            {
                System.out.println("1ere installation");
                syncFiles();
            }
        }
        else
        {
            setPreviousManifest();
            System.out.println("tout est à jour en local");
        }
        // The popup is closed before the application environment is created and the app is
        // started.
        disposePopupChargement();
        createApplicationEnvironment();
        launchApp();
    }

    @Override
    public LauncherParams getParameters()
    {
        return parameters;
    }

    protected void initBundle()
    {
        if (bundle == null)
        {
            try
            {
                bundle = ResourceBundle.getBundle("i18n.bundle", Locale.getDefault() );
            }
            catch (MissingResourceException e)
            {
                bundle = ResourceBundle.getBundle("i18n.bundle", new Locale("en") );
            }
        }
    }

    /**
     * Last logged percentage, so each percent is logged once even when progress is reported more
     * often.
     */
    int lastPercent = 0;
    @Override
    protected void updateProgress(double progress)
    {
        // A fraction of 0.456 gives 45 because the cast truncates; 1.0 gives 100, which also
        // closes the popup below.
        int p = (int)(progress*100);

        if(popupMain!=null)
        {
            popupMain.getDoubleProgressBar().setValueGeneral(p);
            if(lastPercent!=p)
            {
                lastPercent = p;
                log.info(String.format("Progress: %d%%", p));
            }
            if(p>=100)
            {
                log.info("updating finish.");
                disposePopupChargement();
            }
        }
    }

    public void disposePopupChargement()
    {
        if(popupMain!=null)
        {
            log.info("dispose loading popup.");
            popupMain.dispose();
        }
    }

    /**
     * Stores the application class whose main method is called by launchApp().
     *
     * @param appClass the app's main class.
     */
    @Override
    protected void createApplication(final Class<Object> appClass)
    {
        this.appClass = appClass;
    }

    /**
     * Launching the application - launches the application (main method of the
     * launched class).
     */
    private void launchApp() throws Exception
    {
        setPhase("Application Start");

        // appClass is assigned only in createApplication, so that method must have run before
        // this; getMethod throws NoSuchMethodException if the class has no public main(String[]).
        Method mainMethod = appClass.getMethod("main", String[].class);

        // Extra arguments are appended to the raw list in this order: the file path, the word
        // offline, then the proxy details.
        if(fileFromMacSystem!=null)
            parameters.getRaw().add(fileFromMacSystem.getAbsolutePath());
        if(isGrad3DFullOFFLINE)
            parameters.getRaw().add("offline");
        if(proxyInfos!=null)
            parameters.getRaw().add(proxyInfos);

        for(String s : parameters.getRaw())
            log.info("**** program argument : "+s);
        // The cast to Object passes the array as the single String[] argument instead of spreading
        // it as varargs; the null receiver works because main is static.
        mainMethod.invoke(null, (Object) parameters.getRaw().toArray(new String[0]));
    }

    /**
     * Reporting errors.
     *
     * @param header Header string
     * @param error Error object
     */
    @Override
    protected void reportError(final String header, final Throwable error)
    {
        log.log(Level.SEVERE, header, error);
    }

    @Override
    protected void setupClassLoader(ClassLoader classLoader)
    {
        // nothing to set up
    }
}
