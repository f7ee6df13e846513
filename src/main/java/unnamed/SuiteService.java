package unnamed;

/**
 * Lifecycle of an object registered with a Suite: created once, started and updated while the run
 * level is at or above its own, finished when the level drops below it. supports answers the
 * feature probe (Suite.isLoaded).
 */
public interface SuiteService {

    /**
     * Called once per object; the start, update and finish calls then follow the run level.
     */
    public void onCreate(Suite suite);

    public void onStart(Suite suite);

    public void onUpdate(Suite suite);

    public void onFinish(Suite suite);

    public boolean supports(String name);
}
