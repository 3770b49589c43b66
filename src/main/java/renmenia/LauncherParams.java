package renmenia;

import java.util.List;

import fxlauncher.FXManifest;
import javafx.application.Application;

/**
 * Launcher params: the command line arguments, then the synced manifest's parameters.
 */
public class LauncherParams extends fxlauncher.LauncherParams
{
    public LauncherParams(List<String> rawArgs)
    {
        super(rawArgs);
    }

    public LauncherParams(Application.Parameters delegate, FXManifest manifest)
    {
        super(delegate, manifest);
    }
}
