/*
 * Stand-in for the application that the launcher installs and starts: it prints its version (the
 * Implementation-Version of its jar) and the arguments it received.
 */
package standin;

import java.util.Arrays;

public class StandInApp
{
    public static void main(String[] args)
    {
        System.out.println("StandInApp " + StandInApp.class.getPackage().getImplementationVersion()
                + " started with " + Arrays.toString(args));
    }
}
