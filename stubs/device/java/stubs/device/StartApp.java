/*
 * The start command's entry (see README): runs the app under Robolectric, the host here, as a person uses it,
 * through the Device stand-in. Run by JUnit's runner from Maven's own JVM so that standard input reaches it.
 */
package stubs.device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        Device.start().loop();
    }
}
