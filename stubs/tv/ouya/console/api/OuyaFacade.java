package tv.ouya.console.api;

/**
 * Stand-in for the console SDK's facade: this machine is never the console.
 */
public class OuyaFacade {

    private static final OuyaFacade INSTANCE = new OuyaFacade();

    public static OuyaFacade getInstance() {
        return INSTANCE;
    }

    public boolean isRunningOnOUYAHardware() {
        return false;
    }
}
